package dev.dalreto.vr;

/**
 * The launcher's version.
 */
final class PcBuild {
  /**
   * This is compared with each game's recorded builder version, so changing it marks existing
   * setups as built by another version.
   */
  static final String VERSION = "0.1.2";

  private PcBuild() {}
}
