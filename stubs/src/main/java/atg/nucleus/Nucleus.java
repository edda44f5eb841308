package atg.nucleus;

/**
 * Stand-in for the container itself, as handed to admin servlets; it has no members of its own.
 */
public class Nucleus {
}
