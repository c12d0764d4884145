package mosaic.core.detection;
// SKELETON - to be written
import java.util.Vector;
public class MyFrame {
    public MyFrame(int frameNo) { }
    public void setParticles(Vector<Particle> particles) { }
    public Vector<Particle> getParticles() { return new Vector<Particle>(); }
}
