package app.audio;

/**
 * Lookup table of angles from -PI with values taken from a {@link ValueSource}.
 */
public class SineTable {

    /**
     * Supplies the y value for each table position; lookup calls it once per call with the same
     * index it uses for the angle.
     */
    public static interface ValueSource {

        public double valueAt(int absolutePosition);
    }

    public class Point {
        public double x = 0, y = 0;

        public Point(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    public ValueSource source = null;

    public double offset = Math.PI;

    public double step = Math.PI * 2 / (10 - 1);

    public int count = 10; // size for input

    public double table[] = null;

    public int tableSize = -1;

    public Point point = new Point(0, 0);

    // Rebuilds the angle table when its size changed, then stores angle and source value for the position
    public void lookup(int absolutePosition) {
        // The table is rebuilt only when count differs from the size of the last build.
        if (table == null || tableSize != count) {
            tableSize = count;
            table = new double[tableSize];
            for (int i = 0; i < count; i++) {
                table[i] = step * i - offset;
            }
        }
        // absolutePosition must be within 0..count-1, and source must be set before any lookup.
        point.x = table[absolutePosition];
        point.y = source.valueAt(absolutePosition);
    }

    /**
     * count is size+1, so the angles run from -PI up to PI inclusive; size 8 gives a step of PI/4
     * and nine angles.
     */
    public void configure(int size) {
        offset = Math.PI;
        step = 2 * Math.PI / size;
        count = size + 1;
    }
}
