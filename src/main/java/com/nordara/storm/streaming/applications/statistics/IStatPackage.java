package com.nordara.storm.streaming.applications.statistics;

/**
 * A set of figures an application collects and reports.
 */
public interface IStatPackage {
    StatPackageTypes getStatType();
}
