package kd.bos.orm.query;

/**
 * Stand-in for the platform's query filter. The services only pass an empty array of them, so it
 * carries no condition.
 */
public class QFilter {
}
