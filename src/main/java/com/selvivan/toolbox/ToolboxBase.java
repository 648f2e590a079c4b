/*
 * An empty abstract base class with no members or behaviour.
 */
package com.selvivan.toolbox;

public abstract class ToolboxBase {
}
