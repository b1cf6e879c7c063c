// Stand-in for net.neoforged.fml.common.EventBusSubscriber (FML, NeoForge 21.1): classes whose static @SubscribeEvent methods the loader registers
// on the bus named here (the game bus unless MOD is given).
package net.neoforged.fml.common;

import java.lang.annotation.*;
import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    String modid() default "";

    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    Bus bus() default Bus.GAME;

    enum Bus { GAME, MOD }
}
