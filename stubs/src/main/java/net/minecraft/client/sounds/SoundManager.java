// Stand-in for net.minecraft.client.sounds.SoundManager (Minecraft 1.21.1): no audio; tracks playing sounds and prints starts and stops.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import standin.Out;

public class SoundManager {
    private final Set<SoundInstance> playing = new LinkedHashSet<>();

    public void play(SoundInstance sound) {
        playing.add(sound);
        Out.line("sound started " + sound.getLocation());
    }

    public void stop(SoundInstance sound) {
        if (playing.remove(sound)) Out.line("sound stopped " + sound.getLocation());
    }

    public boolean isActive(SoundInstance sound) { return playing.contains(sound); }

    /** Host, once per client tick: ticks the tickable sounds and stops those that stopped themselves. */
    public void tick() {
        for (SoundInstance sound : new ArrayList<>(playing)) {
            if (sound instanceof TickableSoundInstance t && playing.contains(t)) {
                if (!t.isStopped()) t.tick();
                if (t.isStopped()) stop(t);
            }
        }
    }

    /** Host: stops every playing sound (e.g. on logout). */
    public void stopAll() {
        List<SoundInstance> all = new ArrayList<>(playing);
        for (SoundInstance sound : all) stop(sound);
    }
}
