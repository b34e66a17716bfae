package unnamed;

/**
 * 数据接收端
 */
public interface Sink {
}
