package view.pooling

/** A listener kept on a view through addListener / removeListener. */
public interface PoolingContainerListener
