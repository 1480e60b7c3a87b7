/*
 * Stand-in for the chart library's AAMoveOverEventMessageModel (a renderer, not served by any
 * registry): the type of the callback argument; the app reads nothing from it.
 */
package com.example.hlkradartool.curve;

public class AAMoveOverEventMessageModel {
}
