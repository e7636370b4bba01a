/*
 * Data model for a column plot that draws waveCount columns along a sine wave which flattens,
 * drops and fades as the package-visible decay field rises from 0 to 1.
 */
package nextapp.sp.ui.view.process;

import nextapp.sp.ui.view.meter.ColumnPlot;
import nextapp.sp.util.ColorUtils;

class WaveColumnPlot extends ColumnPlot.BaseDataModel {
    float decay;
    private final int waveCount;

    WaveColumnPlot(int waveCount) {
        this.waveCount = waveCount;
    }

    @Override
    public float getMax() {
        return 2f;
    }

    @Override
    public float getValue(int position) {
        // The wave covers 1.5 cycles across the columns, with its phase shifted by decay·π and its
        // amplitude scaled by 1 - decay. Past decay 0.5, an offset pulls every value down
        // linearly, reaching -2.4 × 0.5 = -1.2 at decay 1, which equals getMin and getThreshold.
        float opac = decay < 0.5f ? 0f : (-2.4f * (decay - 0.5f));
        return opac + (float) Math.sin(position * (3.0 * Math.PI) / waveCount + decay * Math.PI) * (1f - decay);
    }

    @Override
    public int getColor(int position, float activationFactor, float value) {
        int baseColor = super.getColor(position, activationFactor, value);

        if(decay < 0.5f) {
            return baseColor;
        }

        // Alpha fades linearly over the second half of the decay: 0.5 gives 255, 0.75 gives 127
        // and 1.0 gives 0.
        int decayAlpha = (int) ((255f * (1f - decay)) / 0.5f);

        return ColorUtils.withAlpha(baseColor, decayAlpha);
    }

    @Override
    public float getMin() {
        return -1.2f;
    }

    @Override
    public float getThreshold() {
        return -1.2f;
    }

    @Override
    public int getCount() {
        return waveCount;
    }
}
