// Stand-in for net.neoforged.fml.common.Mod (FML, NeoForge 21.1): marks the mod's entry class; the host's loader finds it.
package net.neoforged.fml.common;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String value();
}
