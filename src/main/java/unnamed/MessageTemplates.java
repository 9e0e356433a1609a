/*
 * Builds text by alternating fixed fragments with caller values: format picks a template by index,
 * optionally reorders or repeats the values through argOrder, then writes each fragment and its
 * value in turn and appends any fragments left over. The static block fills both tables once, when
 * the class loads.
 */
package unnamed;

public final class MessageTemplates {

    public static final String TEXT_ONE = null;

    public static final String TEXT_TWO = null;

    public static final String TEXT_THREE = null;

    /**
     * For each template, the value index to use in each gap; a null entry means the values are
     * used in the order given.
     */
    private static short[][] argOrder = new short[2][];

    private static String[][] templates = new String[2][];

    public static final String CHARSET = null;

    static {
        templates[0] = (new String[] {
            "The following was added to your list: \n ", " - ", ""
        });
        templates[1] = (new String[] {
            "\n\nYou must agree to the following\nDO NOT DRIVE or operate other equipment while using ", ". You are solely responsible for observing all traffic regulations and safe driving practices while using this product.\n\nYou must also use good judgement and common sense when responding to any content provided through ", ", including:\n\nDO NOT MAKE SIGNIFICANT DECISIONS BASED ON THE CONTENT PROVIDED. You must independently verify the information before acting.  Neither Examplesoft nor any provider of content to ", " warrants the information is accurate and neither is liable to you for any adverse consequences of such actions. Your agreement to your responsibilities as well as to LIMITATIONS OF LIABILITIES AND WARRANTIES is set forth in full in the End User License Agreement.  Please read carefully the agreement at http://express.examplesoft.example/eula. \nPatent Pending. Copyright \u00a9 2006, Examplesoft, Inc. All rights reserved.\n\nEXAMPLESOFT is a registered trademark of Examplesoft, Inc."
        });
        // Template 1 has four fragments and three gaps, and every gap takes values[0], so a single
        // value fills all three.
        MessageTemplates.argOrder[1] = (new short[] {
            (short)0, (short)0, (short)0
        });
    }   

    /**
     * Example: format(1, {"App"}) builds arguments {"App","App","App"} and yields fragment0, App,
     * fragment1, App, fragment2, App, fragment3. values must not supply more entries than the
     * template has fragments, or fragments[i] goes out of range.
     */
    public static final String format(int templateIndex, String[] values) {
        short[] order = argOrder[templateIndex];
        String[] arguments;
        if (order != null) {
            arguments = new String[order.length];
            for (int i = 0; i < arguments.length; i++) {
                arguments[i] = values[order[i]];
            }
        } else {
            arguments = values;
        }
        String[] fragments = templates[templateIndex];
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < arguments.length; i++) {
            buffer.append(fragments[i]).append(arguments[i]);
        }
        for (int i = arguments.length; i < fragments.length; i++) {
            buffer.append(fragments[i]);
        }
        return buffer.toString();
    }
}
