package kd.bos.algo;

/* Stand-in of the platform's Algo: entry of the data set engine. */
public class Algo {
    public static AlgoContext newContext() {
        return new AlgoContext();
    }
}
