package telnovo.util;

public interface Sink {
    public void take(Object source);
    public boolean isFinished();
    public void finished();// informs the Sink that no more objects will be taken.
}
