package nextapp.sp;

/**
 * Styleable attribute arrays of the meter views, in the index order their readers use.
 */
public class StyleResources {

    public static class MeterStyles {
        public static final int[] PieMeter = R.styleable.PieMeter;
        public static final int[] Legend = R.styleable.Legend;
        public static final int[] InfoTable = R.styleable.InfoTable;
    }
}
