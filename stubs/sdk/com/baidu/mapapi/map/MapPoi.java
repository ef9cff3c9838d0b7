// Stand-in for the Baidu map SDK's MapPoi, written for this project. Only a listener parameter type:
// the stand-in map shows no base-map POIs to click.
package com.baidu.mapapi.map;

public class MapPoi {
}
