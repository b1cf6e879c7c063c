// Stand-in for net.neoforged.fml.config.IConfigSpec (FML, NeoForge 21.1): what the config tracker needs from a spec.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableCommentedConfig;
import org.jetbrains.annotations.Nullable;

public interface IConfigSpec {
    /** True when the config has exactly the spec's entries, with valid values and the spec's comments. */
    boolean isCorrect(UnmodifiableCommentedConfig config);

    /** Brings the config in line with the spec; returns how many entries were changed. */
    int correct(CommentedConfig config);

    /** Hands the loaded config to the spec (null when unloaded). */
    void acceptConfig(@Nullable ILoadedConfig config);

    interface ILoadedConfig {
        CommentedConfig config();

        void save();
    }
}
