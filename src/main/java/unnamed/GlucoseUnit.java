package unnamed;

import android.content.Context;

import com.freestylelibre.app.za.R;

import java.util.Locale;

/** The units a glucose value is shown in. Values are held in mg/dL. */
public enum GlucoseUnit {
    MG_PER_DL(R.string.unit_mg_dl, R.string.unit_mg_dl_spoken, 1, "%.0f"),
    MMOL_PER_L(R.string.unit_mmol_l, R.string.unit_mmol_l_spoken, 18.0182, "%.1f");

    private final int label;
    final int spokenLabel;
    private final double mgPerDlPerUnit;
    private final String pattern;

    GlucoseUnit(int label, int spokenLabel, double mgPerDlPerUnit, String pattern) {
        this.label = label;
        this.spokenLabel = spokenLabel;
        this.mgPerDlPerUnit = mgPerDlPerUnit;
        this.pattern = pattern;
    }

    public String getLabel(Context context) {
        return context.getString(label);
    }

    /** The mg/dL value in this unit, as it is shown. */
    String format(double mgPerDl) {
        return String.format(Locale.getDefault(), pattern, mgPerDl / mgPerDlPerUnit);
    }
}
