/*
 * Declares an empty class with no fields or methods, which Placeholder extends.
 */
package game.sprite;

public class Entity { }
