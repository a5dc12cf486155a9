// Stand-in for the host application's data API FieldCriteria: a record condition the host builds and its record store reads.
package com.zoho.creator.cpa.query.criteria;

import java.io.Serializable;

/** The host's ExternalInterface builds these; this build only passes them on to QueryManager. */
public class FieldCriteria implements Serializable {
}
