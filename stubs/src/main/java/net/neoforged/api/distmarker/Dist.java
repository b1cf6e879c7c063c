// Stand-in for net.neoforged.api.distmarker.Dist (NeoForge 21.1): the two physical sides.
package net.neoforged.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
