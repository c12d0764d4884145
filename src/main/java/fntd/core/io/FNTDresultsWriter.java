package fntd.core.io;
// SKELETON - to be written
import fntd.core.workflow.FNTDworkflow;
import java.io.IOException;
public class FNTDresultsWriter {
    public FNTDresultsWriter(FNTDworkflow wf) { }
    public void save(String path) throws IOException { }
}
