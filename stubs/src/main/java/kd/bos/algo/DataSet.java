// Stand-in for the host platform: the rows of a query, read one after another.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    /**
     * The rows are read in full when the data set is made, so nothing stays open.
     */
    @Override
    default void close() {
    }
}
