package kd.bos.logging;

/**
 * Tags of a BizLog line.
 */
public class LogTags {
}
