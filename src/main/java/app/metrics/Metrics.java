/*
 * Holds six measures that start at -1, NaN or empty text. clone builds a new instance field by
 * field rather than through Object.clone, so no Cloneable is needed.
 */
package app.metrics;

public class Metrics {
    public int minValue = -1;
    public int maxValue = -1;
    public int count = -1;
    public double ratio = Double.NaN;
    public String tag = "";
    public String description = "";

    @Override
    public Metrics clone() {
        Metrics metrics = new Metrics();
        metrics.description = this.description;
        metrics.tag = this.tag;
        metrics.minValue = this.minValue;
        metrics.count = this.count;
        metrics.maxValue = this.maxValue;
        metrics.ratio = this.ratio;
        return metrics;
    }
}
