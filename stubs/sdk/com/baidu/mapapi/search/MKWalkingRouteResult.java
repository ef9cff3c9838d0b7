// Stand-in for the Baidu search SDK's MKWalkingRouteResult, written for this project. The app uses it only as a
// listener parameter type, and the stand-in search never produces one.
package com.baidu.mapapi.search;

public class MKWalkingRouteResult {
}
