/*
 * Defines every VR option the settings screens show, and reads and writes them as one "key value"
 * line each in a per-game text file. Each option is an immutable Option with a key, a kind, its
 * display names or numeric bounds, and a default. The factories toggle, number and choice build
 * options, and guns and atStart copy one with a flag set. The options are grouped into one array
 * per tab plus a mods array, and all() flattens them in that order for defaults and lookups. read
 * fills every known key with its default, then overlays cleaned values from the file; write cleans
 * each value and swaps a temporary file into place. The two world-scale keys are held as percents
 * but stored as fractions, and a separate multiplayer party file follows the same
 * temp-file-then-rename write with its own name and server cleaning.
 */
package dev.dalreto.vr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The VR options, their labels and help, and their file: one flat
 * {@code name value} file the launcher and the in-game VR menu write.
 */
public final class VrOptions {
  /**
   * The private constructor keeps the class from being instantiated elsewhere; every member is
   * static.
   */
  private VrOptions() {}

  // ===================================================================
  // The vocabulary
  // ===================================================================

  public enum Kind { TOGGLE, CHOICE, NUMBER }

  /**
   * One option, built only through the private constructor by the factory methods of the enclosing
   * class. Which fields matter depends on kind: names and values for CHOICE and TOGGLE, and low,
   * high, step and unit for NUMBER.
   */
  public static final class Option {
    /**
     * find returns the first option in all() whose key matches, so a key reused by a later option
     * would never be found by read, write or find.
     */
    public final String key, label, help;
    public final Kind kind;
    /** CHOICE: the names shown, and the values in the file, aligned. */
    public final String[] names, values;
    /** NUMBER: bounds, step, and the unit after the value. */
    public final int low, high, step;
    public final String unit;
    /** The value a fresh install starts at, as written in the file. */
    public final String fallback;
    /** A setting only for games with guns. */
    public final boolean gunsOnly;
    /** A setting read when the game starts. */
    public final boolean atStart;

    /**
     * Arrays are stored as given, not copied. Every toggle shares ON_OFF_NAMES and ON_OFF, and
     * VIEW shares ON_OFF too, so changing an element through one option changes them all.
     */
    private Option(
        String key, String label, String help, Kind kind,
        String[] names, String[] values, int low, int high, int step,
        String unit, String fallback, boolean gunsOnly, boolean atStart) {
      this.key = key;
      this.label = label;
      this.help = help;
      this.kind = kind;
      this.names = names;
      this.values = values;
      this.low = low;
      this.high = high;
      this.step = step;
      this.unit = unit;
      this.fallback = fallback;
      this.gunsOnly = gunsOnly;
      this.atStart = atStart;
    }

    /** The value in words, for a raw value from the file. */
    public String show(String value) {
      // TOGGLE goes through isOn, so only "on", "1" or "true" show as On. CHOICE maps the raw
      // value to its aligned name, and an unknown value shows the default's name: on RESOLUTION,
      // "95" shows "100%". NUMBER only appends the unit without parsing, so "30" with " cm" shows
      // "30 cm".
      switch (kind) {
        case TOGGLE:
          return isOn(value) ? "On" : "Off";
        case CHOICE:
          for (int i = 0; i < values.length; i++)
            if (values[i].equals(value)) return names[i];
          return names[indexOf(fallback)];
        default:
          return value + unit;
      }
    }

    /** The index of a value in a choice, tolerating a missing or
        unknown one. */
    public int indexOf(String value) {
      // The first pass is an exact, case-sensitive match against the stored values.
      for (int i = 0; i < values.length; i++)
        if (values[i].equals(value)) return i;
      // The second pass finds the default's position, so an unknown or null value lands on the
      // default. For example, MSAA given "8" returns index 1, the "2" entry.
      for (int i = 0; i < values.length; i++)
        if (values[i].equals(fallback)) return i;
      // This is reached only when the default is not among the values either; the first entry is
      // used then.
      return 0;
    }

    /** A value made safe to write: unknowns fall to the default, a
        number is rounded and clamped to its bounds. */
    public String clean(String value) {
      // Null takes the default for every kind, so the switch below never sees null.
      if (value == null) return fallback;
      switch (kind) {
        case TOGGLE:
          // The spellings "1" and "true" are normalised to "on". Any other text, including "On" or
          // "yes", becomes "off" rather than the default.
          return isOn(value) ? "on" : "off";
        case CHOICE:
          // The result is always one of the option's own values, because indexOf sends unknown
          // ones to the default.
          return values[indexOf(value)];
        default:
          try {
            // Parsing as a float lets text such as "30.0" through. round picks the nearest int,
            // with halves going toward positive infinity, so "12.5" becomes 13. The value is only
            // clamped below, not snapped to step.
            int n = Math.round(Float.parseFloat(value.trim()));
            // The value is clamped into [low, high], so on VIEW_HEIGHT (-40..40) "55" becomes
            // "40". NaN parses, rounds to 0 and is then clamped; infinity rounds to the int limit
            // and is clamped too.
            n = Math.max(low, Math.min(high, n));
            return Integer.toString(n);
          } catch (NumberFormatException e) {
            // Text that is not a number, or is empty after trimming, becomes the default.
            return fallback;
          }
      }
    }
  }

  /**
   * Only the exact lower-case "on", plus "1" and "true", count as on. Null is simply false,
   * because each literal is the receiver of equals.
   */
  public static boolean isOn(String value) {
    return "on".equals(value) || "1".equals(value) || "true".equals(value);
  }

  // ===================================================================
  // The options
  // ===================================================================

  private static final String[] ON_OFF_NAMES = {"On", "Off"};
  /**
   * These are the stored values of every toggle; clean writes only these two.
   */
  private static final String[] ON_OFF = {"on", "off"};

  /**
   * A TOGGLE spans 0..1 with step 1 and an empty unit, and its boolean default becomes "on" or
   * "off". Both flags start false; guns and atStart set them.
   */
  private static Option toggle(
      String key, String label, String help, boolean fallback) {
    return new Option(key, label, help, Kind.TOGGLE, ON_OFF_NAMES, ON_OFF,
        0, 1, 1, "", fallback ? "on" : "off", false, false);
  }

  /**
   * names and values stay null for NUMBER, so indexOf must not be called on these options. The int
   * default is kept as decimal text, so 30 becomes "30".
   */
  private static Option number(
      String key, String label, String help, int low, int high, int step,
      String unit, int fallback) {
    return new Option(key, label, help, Kind.NUMBER, null, null,
        low, high, step, unit, Integer.toString(fallback), false, false);
  }

  /**
   * low and high become 0 and the last name index, so a five-entry choice spans 0..4. names and
   * values must be the same length for show and clean to line up.
   */
  private static Option choice(
      String key, String label, String help, String[] names, String[] values,
      String fallback) {
    return new Option(key, label, help, Kind.CHOICE, names, values,
        0, names.length - 1, 1, "", fallback, false, false);
  }

  /**
   * Copies every field and sets gunsOnly while keeping atStart, so the two wrappers can be nested
   * in either order.
   */
  private static Option guns(Option o) {
    return new Option(o.key, o.label, o.help, o.kind, o.names, o.values,
        o.low, o.high, o.step, o.unit, o.fallback, true, o.atStart);
  }

  /**
   * The counterpart of guns: sets atStart and keeps gunsOnly.
   */
  private static Option atStart(Option o) {
    return new Option(o.key, o.label, o.help, o.kind, o.names, o.values,
        o.low, o.high, o.step, o.unit, o.fallback, o.gunsOnly, true);
  }

  // --- Graphics ----------------------------------------------------

  public static final Option RESOLUTION = atStart(choice(
      "resolution", "Eye resolution",
      "Of the headset's own recommended size. Higher is sharper and "
          + "slower; the biggest effect on performance. 100% to start.",
      new String[] {"70%", "80%", "90%", "100%", "110%", "120%",
          "130%", "150%"},
      new String[] {"70", "80", "90", "100", "110", "120", "130", "150"},
      "100"));
  /**
   * The stored "0" stands for the headset's own rate; the other values are rates in Hz.
   */
  public static final Option REFRESH = atStart(choice(
      "refresh-hz", "Refresh rate",
      "How many times a second the headset shows a frame. Higher is "
          + "smoother and costs more. The headset's own is what it is "
          + "set to in its settings.",
      new String[] {"The headset's own", "72 Hz", "80 Hz", "90 Hz",
          "120 Hz"},
      new String[] {"0", "72", "80", "90", "120"}, "0"));
  public static final Option SPACE_WARP = atStart(toggle(
      "smoother-frames", "Smoother frames (AppSW)",
      "The Quest makes every other frame from how everything moved "
          + "(Meta's Application SpaceWarp), so the game draws half of "
          + "them, at half the headset's rate. Fast moves can smear a "
          + "little at the edges of things. Off in menus and on the "
          + "title screen. On a PC your headset's own smoothing does "
          + "this.",
      false));
  /**
   * Stored as levels "0" to "4" rather than names; preset(0) writes "3" (High) and preset(2)
   * writes "1" (Low).
   */
  public static final Option FOVEATION = atStart(choice(
      "foveation", "Foveated rendering",
      "Draws the edges of each eye's picture at a lower resolution, "
          + "where the lenses blur it anyway, so the middle keeps its "
          + "detail and the game runs faster. High saves the most. On "
          + "a PC it does nothing.",
      new String[] {"Off", "Low", "Medium", "High", "Highest"},
      new String[] {"0", "1", "2", "3", "4"}, "2"));
  public static final Option BOOST = atStart(toggle(
      "cpu-gpu-boost", "CPU and GPU boost",
      "The Quest runs its processors at the highest speed it lets a "
          + "game ask for, so fewer frames are missed. Uses more battery "
          + "and the headset gets warmer. On a PC it does nothing.",
      true));
  public static final Option MAX_DRAW = atStart(toggle(
      "max-draw-distance", "Max draw distance",
      "Everything drawn as far as you can see, at its highest detail: "
          + "enemies, crates, people, effects, the level and the sea, so "
          + "nothing pops in as you come near. Costs some frame rate. Off: "
          + "the game's own distances.",
      true));
  /**
   * The stored value is the sample count, so "1" means off.
   */
  public static final Option MSAA = atStart(choice(
      "msaa", "Anti-aliasing",
      "Smooths jagged edges. Cheap for the graphics chip, and well "
          + "worth it in VR.",
      new String[] {"Off", "2x", "4x"}, new String[] {"1", "2", "4"}, "2"));
  public static final Option ANISOTROPY = atStart(choice(
      "anisotropy", "Anisotropic filtering",
      "Keeps floors and walls sharp at a low angle. 16x is the games' own.",
      new String[] {"Off", "2x", "4x", "8x", "16x"},
      new String[] {"1", "2", "4", "8", "16"}, "16"));
  /**
   * Like DYNAMIC_RESOLUTION and PS2_DETAIL after it, this is not wrapped in atStart, so its
   * atStart flag is false. The other GRAPHICS options have it set.
   */
  public static final Option FRAME_RATE = choice(
      "frame-rate", "Game frame rate",
      "How often the game draws a new picture. 60 is how the games "
          + "were made. The headset's: a new picture for every frame "
          + "the headset shows, the smoothest and the most work. Half "
          + "the headset's: half the work, and the headset turns each "
          + "picture to your head in between (36 a second at 72 Hz).",
      new String[] {"60", "The headset's", "Half the headset's"},
      new String[] {"0", "1", "2"}, "0");
  public static final Option DYNAMIC_RESOLUTION = toggle(
      "dynamic-resolution", "Dynamic resolution",
      "The eyes are drawn a little smaller while the headset is not "
          + "keeping up with the game, and back at full size when it "
          + "is. Eye resolution is the size it starts from.", false);
  public static final Option PS2_DETAIL = toggle(
      "ps2-detail", "PS2 detail", "Far-off things, effects and shadows "
          + "drawn as the PlayStation 2 drew them: faster, with some pop-in "
          + "as you come near. While it is on, Max draw distance does "
          + "nothing.", false);
  public static final Option SHARPEN = atStart(choice(
      "sharpening", "Sharpening",
      "The Quest sharpens the picture as it shows it, so a lower Eye "
          + "resolution keeps its edges. On a PC it does nothing.",
      new String[] {"Off", "Normal", "Strong"},
      new String[] {"0", "1", "2"}, "0"));

  /**
   * Sets the display order of the Graphics tab; preset(1), and any index preset does not name,
   * copies every default in this list.
   */
  public static final Option[] GRAPHICS = {RESOLUTION, REFRESH,
      SPACE_WARP, FOVEATION, BOOST, MAX_DRAW, MSAA, ANISOTROPY,
      FRAME_RATE,
      DYNAMIC_RESOLUTION, PS2_DETAIL, SHARPEN};

  // --- VR Body ------------------------------------------------------

  public static final Option VIEW = choice(
      "first-person", "View",
      "How you see play: through Jak's eyes, or the game's camera around "
          + "you. The left menu button held a second switches in the game.",
      new String[] {"First person", "Third person"},
      ON_OFF, "on");
  public static final Option CUTSCENES = choice(
      "cutscenes", "Cutscenes",
      "How scenes are seen: through his eyes where he is in them, "
          + "in VR around you, or on a big screen.",
      new String[] {"Through his eyes", "Around you", "On a screen"},
      new String[] {"0", "1", "2"}, "0");
  public static final Option ADAPTIVE = toggle(
      "adaptive-cutscenes", "Adaptive cutscenes",
      "A scene seen through his eyes goes around you by itself while "
          + "Jak is not really in it (the opening titles, a ride, a "
          + "shot of somewhere else), and back through his eyes when "
          + "he is.",
      true);
  public static final Option TALKS = toggle(
      "first-person-in-talks", "Talks in first person",
      "A talk during play seen from his eyes too, rather than the "
          + "game's camera around you.", true);
  public static final Option VEHICLES = toggle(
      "first-person-vehicles", "First person in vehicles",
      "On the Zoomer, the JET-Board, in cars, turrets, slides, the "
          + "Titan suit and on the flut flut: seen from his eyes too, "
          + "the view turning with what he rides. Off: the game's "
          + "camera around you there.", false);
  public static final Option SEATED = toggle(
      "seated", "Seated play",
      "For playing sitting down: the view at his eyes whatever your "
          + "height.", false);
  /**
   * Bounds may be negative: clean clamps to -40..40, and show gives, for example, "-15 cm".
   */
  public static final Option VIEW_HEIGHT = number(
      "view-height", "View height",
      "Raises or lowers the view in first person.", -40, 40, 5, " cm", 0);
  /**
   * Held as a percent from 50 to 200, but read and write convert it to and from a fraction in the
   * file, so 100 is stored as "1.0".
   */
  public static final Option WORLD_SCALE = number(
      "world-scale", "World scale",
      "First person: 100% is life size, Jak as tall as you. "
          + "More makes the world bigger around you (145% is how 0.1.0 "
          + "looked).",
      50, 200, 5, "%", 100);
  /**
   * read and write convert this key exactly as they do WORLD_SCALE.
   */
  public static final Option THIRD_SCALE = number(
      "third-person-scale", "Third person world scale",
      "Third person: the size the world is seen at.",
      50, 200, 5, "%", 100);
  public static final Option BODY = toggle(
      "body", "Body", "Jak's body seen from his eyes, his arms "
          + "reaching your hands (full-body IK).", true);
  /**
   * Seven values, "0" to "6", aligned with the names; clean turns any other value into the default
   * "0".
   */
  public static final Option BODY_SHOWN = choice(
      "body-shown", "Body shown",
      "What of Jak you see from his eyes. His hands always; his shadow "
          + "keeps all of him.",
      new String[] {"Whole body", "Body and arms", "Body and legs",
          "Arms and legs", "Arms only", "Legs only", "Hands only"},
      new String[] {"0", "1", "2", "3", "4", "5", "6"}, "0");
  public static final Option HIDE_ARMS_NEAR_EYES = toggle(
      "hide-arms-near-eyes", "Hide arms near your eyes",
      "An arm brought up close to your face fades out of the view, "
          + "its hand staying.", false);
  public static final Option FADE_BODY = toggle(
      "fade-body-near-eyes", "Fade body near your eyes",
      "A leg kicked up by your face, and his body in a roll, a flip or a "
          + "dive, fade out of the view and back, smoothly, so nothing of "
          + "him blocks what you are looking at.", true);
  public static final Option KEEP_UPRIGHT = toggle(
      "keep-body-upright", "Keep your body upright", "His body stays "
          + "upright under your head whatever move he makes, his legs "
          + "still stepping where the game puts his feet. Off: it turns "
          + "and tips as the game moves him.", true);
  public static final Option FINGERS = toggle(
      "fingers", "Finger tracking", "His fingers follow yours on the "
          + "controllers: a fist, a point, a thumbs up.", true);
  public static final Option PREDICT = toggle(
      "predict-hands", "Hands without lag", "His hands drawn where yours "
          + "will be when the frame is shown.", true);
  public static final Option HANDS_ON_WORLD = toggle(
      "hands-on-world", "Hands stop at walls",
      "His hands, and what they hold, stop at walls and floors.", true);
  public static final Option CROUCH = toggle(
      "physical-crouch", "Physical crouch",
      "Crouching down yourself crouches him.", true);
  public static final Option CROUCH_DROP = number(
      "crouch-drop", "Crouch depth",
      "How far down your head goes to crouch him.", 10, 60, 5, " cm", 30);
  public static final Option ARM_LENGTH = number(
      "arm-length", "Arm length",
      "His arms longer or shorter, to fit yours.", 70, 150, 5, "%", 100);
  public static final Option BODY_HEIGHT = number(
      "body-height", "Body height",
      "His body higher or lower under the view.", -30, 30, 5, " cm", 0);
  public static final Option BODY_FORWARD = number(
      "body-forward", "Body forward",
      "His body ahead of or behind your head.", -30, 30, 5, " cm", 0);
  public static final Option HUD_SIZE = number(
      "hud-size", "HUD size",
      "How big the HUD and the menus are.", 50, 150, 10, "%", 100);
  public static final Option HUD_DISTANCE = number(
      "hud-distance", "HUD distance",
      "How far ahead of you the HUD floats.", 80, 300, 10, " cm", 160);
  public static final Option HUD_HEIGHT = number(
      "hud-height", "HUD height",
      "Raises or lowers the HUD.", -40, 40, 5, " cm", 0);
  public static final Option HUD_FOLLOWS = toggle(
      "hud-follows-head", "HUD follows your head",
      "On, the HUD moves with your head. Off, it stays put ahead of "
          + "you, and moves only when you look well away.", true);

  /**
   * Sets the display order of the VR Body tab, which is also the order these keys take in read's
   * result.
   */
  public static final Option[] VR_BODY = {VIEW, CUTSCENES, ADAPTIVE,
      TALKS, VEHICLES, SEATED, VIEW_HEIGHT, WORLD_SCALE, THIRD_SCALE,
      BODY, BODY_SHOWN, HIDE_ARMS_NEAR_EYES, FADE_BODY, KEEP_UPRIGHT,
      FINGERS, PREDICT, HANDS_ON_WORLD,
      CROUCH, CROUCH_DROP, ARM_LENGTH, BODY_HEIGHT, BODY_FORWARD,
      HUD_SIZE, HUD_DISTANCE, HUD_HEIGHT, HUD_FOLLOWS};

  // --- VR Controls -------------------------------------------------

  public static final Option TURN = choice(
      "turn", "Turning", "The right stick turns you smoothly, or in steps.",
      new String[] {"Smooth", "Snap"}, new String[] {"1", "0"}, "1");
  /**
   * The step is 15 between 15 and 90, but clean only clamps, so a file value of 50 stays 50.
   */
  public static final Option SNAP = number(
      "snap-degrees", "Snap turn angle",
      "How far one snap turns you.", 15, 90, 15, " degrees", 45);
  public static final Option SMOOTH = number(
      "smooth-degrees", "Smooth turn speed",
      "How fast you turn with the stick full over.",
      30, 360, 30, " degrees a second", 120);
  public static final Option MOVE = choice(
      "move-direction", "Move direction",
      "The left stick moves Jak where you look, or where your left "
          + "hand points.",
      new String[] {"Where you look", "Where your left hand points"},
      new String[] {"0", "1"}, "0");
  /**
   * The values run opposite to the name order: the first name stores "1", and the default "1" is
   * the thumb rest.
   */
  public static final Option DPAD = choice(
      "dpad", "D-pad",
      "What makes a stick the d-pad (gun choice, warp gates): the left "
          + "thumb resting on its rest makes the right stick the d-pad, "
          + "or the left hand held by your head makes the left stick the "
          + "d-pad. A controller with no thumb rest always uses the hand "
          + "by your head.",
      new String[] {"Left thumb on its rest", "Left hand at your head"},
      new String[] {"1", "0"}, "1");
  public static final Option DPAD_REACH = number(
      "dpad-reach", "D-pad reach",
      "How near your head the left hand counts as there.",
      10, 40, 2, " cm", 22);

  public static final Option MENU_HAND = choice(
      "menu-hand", "Menu pointer hand",
      "Which hand points at the game's menus and the VR menu. Either "
          + "hand: the right points until the left trigger is pulled on a "
          + "menu.",
      new String[] {"Either hand", "Right hand", "Left hand"},
      new String[] {"0", "1", "2"}, "0");
  public static final Option MELEE = toggle(
      "hand-melee", "Physical melee",
      "Punch to punch, sweep a hand across to spin kick, punch upward "
          + "from a crouch to uppercut.", true);

  public static final Option MELEE_GRIP = toggle(
      "melee-grip", "Fists on the right grip",
      "Hold the right grip to make fists: only fists hit, so moving "
          + "your hands never hits by accident. Its old button (the "
          + "JET-Board) moves to the right stick click. The left grip "
          + "makes the left fist too (in Jak II and 3 it is still "
          + "Dark Jak's button).",
      true);
  public static final Option STICK_CLICK_MENU = toggle(
      "stick-click-menu", "Stick click as menu button",
      "When SteamVR keeps the left menu button (Touch controllers "
          + "there), the left stick's click is the menu button: Start, "
          + "held a second the view or the VR menu. Off: it stays L3.",
      true);
  /**
   * The unit is empty, so show gives the bare number, such as "25".
   */
  public static final Option MELEE_SPEED = number(
      "melee-speed", "Melee speed",
      "How fast a hand must move to hit, in tenths of a metre a "
          + "second (25: 2.5 m/s).",
      10, 50, 5, "", 25);
  public static final Option SPREAD_SPIN_KICK = toggle(
      "spread-spin-kick", "Spin kick by spreading your arms",
      "Hold both arms out wide at your sides, as a T, for a spin "
          + "kick. Bring them in for the next.",
      false);
  public static final Option HAND_AIM = toggle(
      "hand-aim", "Aim with your hand",
      "The gun, and Jak 1's yellow eco, go where your hand points.", true);
  /**
   * guns() marks this and the other gun options gunsOnly; hasGuns below returns false only for
   * "jak1".
   */
  public static final Option TWO_HAND = guns(toggle(
      "two-hand-grip", "Two-hand grip",
      "The left hand on the gun's front steadies and aims it.", true));
  public static final Option HOLSTER = guns(toggle(
      "holster-draw", "Draw from hip or shoulder",
      "Grip at your hip or over your shoulder to draw the gun; back "
          + "there and let go to put it away.", true));
  public static final Option HOLSTER_SIZE = guns(number(
      "holster-size", "Holster size", "How big the places at your hips "
          + "and over your shoulders are, where a grip draws the gun.",
      50, 200, 10, "%", 130));
  public static final Option GUN_ANGLE = guns(number(
      "gun-angle", "Gun angle",
      "The gun tilted up or down from the controller.", -45, 45, 5, " degrees", 0));
  public static final Option HOLSTER_ON_FOOT = guns(toggle(
      "holster-on-foot", "Holsters only on foot",
      "In a car, on the board or a turret, a grip at your hip or "
          + "shoulder stays the game's own button.", true));
  public static final Option VIBRATION = toggle(
      "vibration", "Vibration", "The controllers buzz.", true);
  /**
   * Stored as a percent in steps of 25; clean clamps to 25..200, so "0" becomes "25".
   */
  public static final Option VIBRATION_STRENGTH = number(
      "vibration-strength", "Vibration strength",
      "How hard every buzz is.", 25, 200, 25, "%", 100);
  public static final Option WORLD_VIBRATION = toggle(
      "world-vibration", "Vibration on walls and floors",
      "A buzz as a hand meets a wall or the floor, harder the "
          + "harder you press.", true);

  public static final Option DPAD_BUZZ = toggle(
      "dpad-buzz", "Buzz on d-pad presses",
      "A quick pulse in the stick's hand each time a d-pad direction "
          + "goes in.", true);
  public static final Option GUN_SWITCH_BUZZ = guns(toggle(
      "gun-switch-buzz", "Buzz on gun switch",
      "A quick pulse in the gun's hand as you change guns.", true));

  /**
   * Sets the display order of the VR Controls tab, which differs from declaration order: DPAD_BUZZ
   * comes right after DPAD_REACH.
   */
  public static final Option[] VR_CONTROLS = {TURN, SNAP, SMOOTH, MOVE,
      DPAD, DPAD_REACH, DPAD_BUZZ, MENU_HAND, STICK_CLICK_MENU, MELEE, MELEE_GRIP,
      MELEE_SPEED, SPREAD_SPIN_KICK,
      HAND_AIM, TWO_HAND, HOLSTER, HOLSTER_SIZE, HOLSTER_ON_FOOT,
      GUN_ANGLE, VIBRATION, VIBRATION_STRENGTH, WORLD_VIBRATION,
      GUN_SWITCH_BUZZ};

  /**
   * Aligned with TABS by index: TAB_NAMES[i] titles TABS[i].
   */
  public static final String[] TAB_NAMES =
      {"Graphics", "VR Body", "VR Controls"};
  /**
   * MODS is not part of TABS, so walking the tabs alone misses MULTIPLAYER; all() adds it after
   * them.
   */
  public static final Option[][] TABS = {GRAPHICS, VR_BODY, VR_CONTROLS};

  // --- Mods ---------------------------------------------------------

  public static final Option MULTIPLAYER = toggle(
      "multiplayer", "Multiplayer",
      "Jak 1: play together, built on Teamruns, the community's Jak 1 "
          + "multiplayer. One player hosts and the others join, on this "
          + "network or through a party server: their Jaks are in your "
          + "game, and what one takes, everyone has. In the game: Options, VR "
          + "Options, Multiplayer, to host or join. Until you do, it changes "
          + "nothing in the game; turn it off to keep it out altogether.",
      true);

  /**
   * Included by all(), so read gives multiplayer its default "on" even when the file never
   * mentions it.
   */
  public static final Option[] MODS = {MULTIPLAYER};

  /** The game the multiplayer mod is for. */
  public static final String MULTIPLAYER_GAME = "jak1";

  /** The party file, beside that game's options file. */
  public static File partyFile(File configDir) {
    // This is configDir/OpenGOAL/jak1/settings/party.txt.
    return new File(file(configDir, MULTIPLAYER_GAME).getParentFile(),
        "party.txt");
  }

  /** The longest player name kept: longer just cuts, never fails. */
  public static final int NAME_MAX = 24;

  /** A name in printable ASCII, up to the cap, anything else as '?';
      trimmed, so possibly empty. */
  public static String cleanName(String name) {
    // Counts characters kept after substitution, so at most NAME_MAX reach the builder. Each
    // UTF-16 unit is judged alone, so a character outside the basic plane becomes "??".
    StringBuilder out = new StringBuilder();
    // Leading spaces are trimmed before counting, so they do not use up the cap.
    for (char c : name.trim().toCharArray()) {
      if (out.length() >= NAME_MAX) break;
      // Printable ASCII runs from 32 to 126; an inner tab, other control characters and non-ASCII
      // characters each become '?'.
      out.append((c >= 32 && c < 127) ? c : '?');
    }
    // Trimmed again because the cut can leave trailing spaces. "  Ada  " gives "Ada", and
    // all-space input gives "", which readParty replaces.
    return out.toString().trim();
  }

  /** A server of host characters only (letters, digits, dots, colons,
      brackets, '_' and '-'), or empty. */
  public static String cleanServer(String server) {
    // The whole trimmed string must match the pattern.
    String s = server.trim();
    // Up to 253 of the listed characters are allowed, so "" passes and stays empty, while a single
    // space or slash anywhere turns the server into "".
    return s.matches("[A-Za-z0-9.:\\[\\]_-]{0,253}") ? s : "";
  }

  /** The party file as {@code name -> value}. A missing or broken file
      is a fresh party. The name is always there, a random Player name
      when none is left after cleaning, and the server is cleaned. */
  public static Map<String, String> readParty(File file) {
    // The LinkedHashMap keeps the file's key order. name and server are then updated in place, or
    // appended if absent.
    Map<String, String> out = new LinkedHashMap<String, String>();
    if (file.isFile()) {
      try (BufferedReader r = new BufferedReader(new InputStreamReader(
               new FileInputStream(file), StandardCharsets.UTF_8))) {
        String line;
        while ((line = r.readLine()) != null) {
          String trimmed = line.trim();
          // The key ends at the first space, and the trimmed rest is the value, so a value may
          // contain spaces. Only a space separates key from value, not a tab.
          int i = trimmed.indexOf(' ');
          // A line starting with '#', or one with no space after trimming, is skipped.
          if (trimmed.startsWith("#") || i < 0) continue;
          // A key repeated later in the file replaces the earlier value.
          out.put(trimmed.substring(0, i), trimmed.substring(i + 1).trim());
        }
      } catch (IOException ignored) {
      }
    }
    // After a read error, the lines already read are kept and the fixes below still run, so the
    // map always has name and server.
    String name = cleanName(out.getOrDefault("name", ""));
    // nextInt(9000) gives 0..8999, so the name is Player1000 through Player9999. It is drawn anew
    // on each call, so a nameless file reads differently each time until it is written.
    if (name.isEmpty()) name = "Player" + (1000 + new Random().nextInt(9000));
    out.put("name", name);
    // A server that fails cleanServer is kept as "", not dropped.
    out.put("server", cleanServer(out.getOrDefault("server", "")));
    return out;
  }

  /** The party file, written in full and then swapped in. */
  public static void writeParty(
      File file, String name, String server, String build)
      throws IOException {
    // Missing parent folders are created; it is an error only when mkdirs fails and the parent is
    // still not a directory.
    File parent = file.getParentFile();
    if (parent != null && !parent.isDirectory() && !parent.mkdirs())
      throw new IOException("cannot make " + parent);
    // Content goes to the ".new" file first, so the real file is replaced only after a complete
    // write.
    File tmp = new File(file.getPath() + ".new");
    try (Writer w = new OutputStreamWriter(
             new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
      w.write("# Jak and Daxter Quest VR multiplayer (Jak 1):"
          + " the launcher writes this.\n");
      // The name is cleaned again here. An empty result writes "name ", which readParty trims to a
      // line with no space and skips, so the next read picks a random name.
      w.write("name " + cleanName(name) + "\n");
      String host = cleanServer(server);
      // The server line is left out when empty; readParty then supplies "".
      if (!host.isEmpty()) w.write("server " + host + "\n");
      // build is written as given, without cleaning.
      w.write("build " + build + "\n");
    }
    // renameTo is not guaranteed to replace an existing file on every platform, so the old file is
    // deleted first. Between these two steps no party file exists.
    if (file.exists() && !file.delete()) throw new IOException("cannot replace " + file);
    if (!tmp.renameTo(file)) throw new IOException("cannot write " + file);
  }

  /** Restamp the build the party file carries, keeping its name and
      server. */
  public static void stampParty(File configDir, String build)
      throws IOException {
    File file = partyFile(configDir);
    // Reading first means a file with no usable name has its random name written below and kept
    // from then on. The server survives only if it still passes cleanServer.
    Map<String, String> party = readParty(file);
    writeParty(file, party.get("name"), party.get("server"), build);
  }

  // --- Graphics presets -------------------------------------------

  public static final String[] PRESETS = {"Performance", "Balanced", "Quality"};

  /** What each of the presets means. */
  public static final String[] PRESET_HELP = {
      "Quest 2, or wherever the game stutters: 80% eyes, high "
          + "foveation, the game's own distances, no anti-aliasing.",
      "Quest 3 and 3S, and most PCs: the defaults.",
      "A strong PC: 120% eyes, 4x anti-aliasing, low foveation."};

  /** The settings a graphics preset sets: Performance and Quality name
      only some, Balanced every graphics default. */
  public static Map<String, String> preset(int i) {
    // The index matches PRESETS and PRESET_HELP: 0 is Performance, 2 is Quality, and 1 or any
    // other index is Balanced.
    Map<String, String> p = new LinkedHashMap<String, String>();
    switch (i) {
      // Only six keys; the graphics options not named here are absent from the result.
      case 0: // Performance
        p.put("resolution", "80");
        p.put("foveation", "3"); // High
        p.put("max-draw-distance", "off"); // the game's own distances
        p.put("msaa", "1");
        p.put("anisotropy", "4");
        p.put("cpu-gpu-boost", "on");
        break;
      // Five keys: unlike Performance, cpu-gpu-boost is not set.
      case 2: // Quality
        p.put("resolution", "120");
        p.put("foveation", "1"); // Low
        p.put("max-draw-distance", "on");
        p.put("msaa", "4");
        p.put("anisotropy", "16");
        break;
      default: // Balanced: the defaults
        // Every GRAPHICS key with its default, twelve in all, in tab order.
        for (Option o : GRAPHICS) p.put(o.key, o.fallback);
        break;
    }
    return p;
  }

  // ===================================================================
  // Reading and writing
  // ===================================================================

  /** Every option, tab by tab, then the mods. */
  public static List<Option> all() {
    // Builds a new list on each call, in tab order and then the mods; read uses it for defaults
    // and find for lookup.
    List<Option> out = new ArrayList<Option>();
    for (Option[] tab : TABS)
      for (Option o : tab) out.add(o);
    for (Option o : MODS) out.add(o);
    return out;
  }

  public static Option find(String key) {
    // A linear scan over a freshly built all() that returns the first match. Null means an unknown
    // key, which read and write then pass through uncleaned.
    for (Option o : all()) if (o.key.equals(key)) return o;
    return null;
  }

  /**
   * One file per game: configDir/OpenGOAL/<game>/settings/vr-options.txt.
   */
  public static File file(File configDir, String game) {
    // partyFile takes this file's parent, so the options file and the party file share one
    // settings folder.
    return new File(new File(new File(new File(configDir, "OpenGOAL"),
        game), "settings"), "vr-options.txt");
  }

  /** The file as {@code name -> value}, always over every known
      option: an option the file does not mention takes the default,
      an unknown name is passed through untouched. A missing or broken
      file is a fresh install, not an error. Values come back in the
      storage vocabulary, cleaned. */
  public static Map<String, String> read(File file) {
    Map<String, String> out = new LinkedHashMap<String, String>();
    // Defaults go in first, so every known key is present, in all() order, even with no file.
    // Lines from the file then overwrite them in place.
    for (Option o : all()) out.put(o.key, o.fallback);
    if (file.isFile()) {
      try (BufferedReader r = new BufferedReader(new InputStreamReader(
               new FileInputStream(file), StandardCharsets.UTF_8))) {
        String line;
        while ((line = r.readLine()) != null) {
          // Fields are split on any run of whitespace and only the first two are used, so a value
          // cannot contain spaces and extra fields are dropped.
          String[] f = line.trim().split("\\s+");
          // Blank lines, keys with no value and '#' comments are skipped.
          if (f.length < 2 || f[0].startsWith("#")) continue;
          Option o = find(f[0]);
          String value = f[1];
          // The file keeps these two as scales ("1.45"); the options
          // hold them as percents.
          if (o == WORLD_SCALE || o == THIRD_SCALE) value = fromScale(value);
          // Unknown keys are appended after the known ones with their raw text. A known key's
          // value is cleaned: "1.45" for world-scale becomes 145 through fromScale and stays 145
          // within 50..200.
          out.put(f[0], o == null ? value : o.clean(value));
        }
      } catch (IOException ignored) {
      }
    }
    // After an I/O error partway through, what was read is kept and the remaining keys stay at
    // their defaults.
    return out;
  }

  /** Write the whole file under one header, then swap it in. */
  public static void write(File file, Map<String, String> values)
      throws IOException {
    // Parent folders follow the same rule as in writeParty.
    File parent = file.getParentFile();
    if (parent != null && !parent.isDirectory() && !parent.mkdirs())
      throw new IOException("cannot make " + parent);
    File tmp = new File(file.getPath() + ".new");
    try (Writer w = new OutputStreamWriter(
             new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
      w.write("# Jak and Daxter Quest VR options: the launcher and the "
          + "in-game VR menu write this.\n");
      // Lines follow the map's iteration order, so a map from read keeps known options in all()
      // order. Keys absent from the map are not written at all.
      for (Map.Entry<String, String> e : values.entrySet()) {
        Option o = find(e.getKey());
        // Known keys are cleaned again, so a null or out-of-range value from the caller becomes a
        // valid one; unknown keys are written as given.
        String value = o == null ? e.getValue() : o.clean(e.getValue());
        // Conversion comes after cleaning because clean works in percents: "145" becomes "1.45",
        // and the default "100" becomes "1.0".
        if (o == WORLD_SCALE || o == THIRD_SCALE) value = toScale(value);
        w.write(e.getKey() + " " + value + "\n");
      }
    }
    // The old file is deleted before renameTo for the same reason as in writeParty.
    if (file.exists() && !file.delete())
      throw new IOException("cannot replace " + file);
    if (!tmp.renameTo(file)) throw new IOException("cannot write " + file);
  }

  /** A scale ("1.45") as a percent ("145"). */
  private static String fromScale(String value) {
    try {
      // Parses a float, multiplies by 100 and rounds: "1.45" gives 145, and "2" gives 200.
      return Integer.toString(Math.round(Float.parseFloat(value) * 100));
    } catch (NumberFormatException e) {
      // Unparseable text becomes "100", the percent both scale options default to.
      return "100";
    }
  }

  /** A percent ("145") as a scale ("1.45"). */
  private static String toScale(String value) {
    try {
      // An integer parse suffices because clean hands over a whole number: "145" gives 1.45, and
      // "50" gives 0.5.
      return Float.toString(Integer.parseInt(value) / 100f);
    } catch (NumberFormatException e) {
      return "1.0";
    }
  }

  // ===================================================================
  // Games
  // ===================================================================

  public static final String[] GAMES = {"jak1", "jak2", "jak3"};
  /**
   * Aligned with GAMES by index.
   */
  public static final String[] GAME_NAMES = {
      "Jak and Daxter: The Precursor Legacy", "Jak II", "Jak 3"};

  /** Whether a game has guns: Jak 1 has none. */
  public static boolean hasGuns(String game) {
    // Only the exact string "jak1" has no guns; any other value, null included, counts as having
    // them.
    return !"jak1".equals(game);
  }
}
