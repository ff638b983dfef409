/* Stand-in for the maker's deployer framework (com.webmethods.deployer.common.acdl): written from this project's callers; does the real work. */
package com.webmethods.deployer.common.acdl;

/** A message a partial composite reports to the deployer; the project's composites report none. */
public class AcdlReportMessage {
}
