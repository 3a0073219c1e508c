/*
 * Stand-in for the shrunk support library's auto-size text interface, which older text views
 * implement.
 */
package b.d.l;

public interface b_2 {

    void setAutoSizeTextTypeUniformWithConfiguration(int minSize, int maxSize, int stepGranularity, int unit);
}
