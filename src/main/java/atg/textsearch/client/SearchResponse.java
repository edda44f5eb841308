package atg.textsearch.client;

import java.util.List;

/**
 * A search response: the ids of the items found.
 */
public class SearchResponse
{
  private final List<String> mIds;

  public SearchResponse(List<String> pIds)
  {
    // The list is kept as given, not copied, so callers may sort it in place.
    mIds = pIds;
  }

  public List<String> getIds()
  {
    return mIds;
  }
}
