package mosaic.core.detection;
// SKELETON - to be written
public class Particle {
    public float iX, iY, iZ, lx, ly, lz, m0, m1, m2, m3, m4, nonParticleDiscriminationScore;
    public Particle() { }
    public int getFrame() { return 0; }
    public void setFrame(int frame) { }
}
