/*
 * Lists four movement directions plus NONE for no direction.
 */
package com.talsalia.engine;

public enum Direction
{
	NONE,
	LEFT,
	RIGHT,
	UP,
	DOWN
}
