package atg.textsearch.client;

/**
 * A local search session, required for doing searches.
 */
public class SearchSession
{
}
