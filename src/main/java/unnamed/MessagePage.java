package unnamed;

/**
 * One page of the station's message board, as counted in UnreadCounter.entries.
 */
public abstract class MessagePage {
}
