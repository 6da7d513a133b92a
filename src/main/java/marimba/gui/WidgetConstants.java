/*
 * Shared constants for the widget classes: platform flags computed once from system properties
 * when the interface is first initialized, five custom event ids, and integer codes for styles,
 * alignments and modes. URLTextWidget refers to LEFT, RIGHT and CENTER unqualified, stores one of
 * them in its align field and maps them to the names "left", "right" and "center" for its
 * properties.
 */
package marimba.gui;

public interface WidgetConstants {
	
	/** Starting Here are constants used in different files.**/
  public static final String OS_NAME = System.getProperty("os.name");
  public static final String OS_ARCH = System.getProperty("os.arch");
  public static final String OS_VERSION = System.getProperty("os.version");
  public static final String JAVA_VERSION = System.getProperty("java.version");
  /**
   * PC is true only when os.arch is "x86" or "Pentium", ignoring case. Any other architecture
   * string leaves it false.
   */
  public static final boolean PC =
      "x86".equalsIgnoreCase(OS_ARCH) || "Pentium".equalsIgnoreCase(OS_ARCH);
  public static final boolean NT = "Windows NT".equalsIgnoreCase(OS_NAME);
  /**
   * MAC matches os.name "macos" or "Mac OS" in full, apart from case. A longer name such as "Mac
   * OS X" therefore gives false.
   */
  public static final boolean MAC =  OS_NAME.equalsIgnoreCase("macos") 
      || OS_NAME.equalsIgnoreCase("Mac OS");
  /**
   * Version flags test prefixes. "1.0.2" sets JDK10, and "1.1.8" sets JDK11.
   */
  public static final boolean JDK10 =
      JAVA_VERSION.startsWith("1.0") || JAVA_VERSION.startsWith("inter");
  public static final boolean JDK11 = JAVA_VERSION.startsWith("1.1");
  public static final boolean JAVAOS = "JavaOS".equalsIgnoreCase(OS_NAME);
  public static final int DETACHED = 10000;
  /**
   * These five event ids are consecutive values, far above the style and mode codes below.
   */
  public static final int REST_EVENT = 3285283;
  public static final int WAKE_EVENT = 3285284;
  public static final int PAGE_EVENT = 3285285;
  public static final int COLLAPSE_EVENT = 3285286;
  public static final int EXPAND_EVENT = 3285287;
  /**
   * Style and mode codes are plain distinct ints that are compared with ==, as URLTextWidget does
   * with align. Each value must stay unique.
   */
  public static final int SOLID = 0;
  public static final int PATTERN = 1;
  public static final int OUTLINE = 3;
  public static final int RAISED = 4;
  public static final int LOWERED = 5;
  public static final int ROUNDED = 6;
  public static final int SQUARE = 7;
  public static final int INVISIBLE = 8;
  public static final int NONE = 9;
  /**
   * URLTextWidget.setAlign accepts only CENTER, LEFT and RIGHT and silently ignores any other
   * value.
   */
  public static final int CENTER = 10;
  public static final int LEFT = 11;
  public static final int RIGHT = 12;
  public static final int TOP = 13;
  public static final int BOTTOM = 14;
  public static final int SCALE = 15;
  public static final int TOPLEFT = 16;
  public static final int UP = 17;
  public static final int DOWN = 18;
  public static final int BLINK = 19;
  public static final int VERTICAL = 20;
  public static final int HORIZONTAL = 21;
  public static final int DRAG = 22;
  public static final int BOXED = 23;
  public static final int PLAIN = 24;
  public static final int UNDERLINE = 25;
  public static final int FILLED = 26;
  public static final int NEVER = 30;
  public static final int OPTIONAL = 31;
  public static final int ALWAYS = 32;
  public static final int PICTURE = 33;
  public static final int CHECK = 34;
  public static final int RADIO = 35;
  public static final int FILL = 36;
  public static final int ANYWHERE = 37;
  public static final int INSIDE = 38;
  public static final int CONTENT = 39;
  public static final int SCROLLBAR = 40;
  public static final int BUTTON = 41;
  public static final int PROPORTIONAL = 42;
  public static final int CHAR = 43;
  public static final int WORD = 44;
  public static final int TRUNCATE = 45;
  public static final int DIAGONAL = 46;
  public static final int PAGE_UP = 47;
  public static final int PAGE_DOWN = 48;
  public static final int ASCENDING = 49;
  public static final int DESCENDING = 50;
  public static final int BOTH = 51;
  public static final int RED = 52;
  public static final int GREEN = 53;
  public static final int BLUE = 54;
  public static final int EXCLUSIVE = 55;
  public static final int MULTIPLE = 56;
  public static final int SCROLLING = 57;
  public static final int LAYERS = 58;
  /** Ends Here are constants used in different files.**/
}
