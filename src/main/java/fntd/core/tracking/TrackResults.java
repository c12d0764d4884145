package fntd.core.tracking;
// SKELETON - to be written
import fntd.core.options.FNTDoptions;
import ij.measure.ResultsTable;
import java.io.IOException;
import java.io.Serializable;
public class TrackResults implements Serializable {
    double[][] properties;
    public TrackResults(TrackspotResults ts, FNTDoptions options) { }
    public TrackResults(String filename, FNTDoptions options) { }
    public static String getColumnName(int colIndex) { return ""; }
    public double[][] getProperties() { return properties; }
    public ResultsTable getResultsTable() { return new ResultsTable(); }
    public void saveToCSV(String filename) throws IOException { }
}
