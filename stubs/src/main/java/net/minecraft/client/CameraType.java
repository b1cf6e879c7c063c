// Stand-in for net.minecraft.client.CameraType (Minecraft 1.21.1): the three camera perspectives.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;

    public boolean isFirstPerson() { return this == FIRST_PERSON; }
}
