// Stand-in for the platform's per-user task execution record that a host's UserExecutionDetails hands back; the engine reads nothing from it.
package com.adventnet.workengine.executionlimit;

public class TaskDetails {
}
