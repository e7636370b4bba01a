/*
 * Shows a byte-per-second rate as a horizontal meter with a Kbps or Mbps label, scaled by square
 * root so that low rates still register.
 */
package nextapp.sp.ui.view.meter;

import nextapp.sp.util.FormatUtils;

public class BandwidthMeter extends LabeledHorizontalMeter {

    private int bandwidth;
    
    /**
     * Uses the same square-root scaling as setBandwidth, then divides by 14480; for 1048576 the
     * result is 1024 * 10 / 14480, about 0.71.
     */
    public static float bandwidthFraction(int bandwidthMeasure) {
        return (float) (Math.sqrt(bandwidthMeasure) * 10 / 14480);
    }
    
    public void setBandwidth(int bandwidthBytesPerSecond) {
        if (bandwidthBytesPerSecond == bandwidth) {
            return;
        }
        
        bandwidth = bandwidthBytesPerSecond;
        int value = (int) (Math.sqrt(bandwidth) * 10);
        
        CharSequence label;
        String units;
        // 131072 bytes per second is exactly 1024 Kbps, the point where the label switches to
        // Mbps.
        if (bandwidth < 131072) {
            label = FormatUtils.formatDecimalOne((bandwidth * 8f) / 1024f);
            units = " Kbps";
        } else {
            label = FormatUtils.formatDecimalOne((bandwidth * 8f) / 1024f / 1024f);
            units = " Mbps";
        } 
        setValueAndText(value, label, units);
    }
    
    protected BandwidthMeter() {
        super(null, false);
    }
}
