package skeleton

/** The colours of a semantics skeleton. */
public class SkeletonColors
