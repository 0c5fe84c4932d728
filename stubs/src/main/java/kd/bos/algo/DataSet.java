package kd.bos.algo;

/* Stand-in of the platform's DataSet: rows with named fields (in memory here); grouping, selecting, ordering. */
public interface DataSet extends Iterable<Row>, AutoCloseable {
    String[] getFieldNames();

    GroupbyDataSet groupBy(String[] fields);

    DataSet select(String[] fields);

    DataSet select(String fields);

    @Override
    void close();
}
