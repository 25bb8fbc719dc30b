/*
 * Declares a final subclass of Entity that adds no members.
 */
package game.sprite;

public final class Placeholder extends Entity 
{

}
