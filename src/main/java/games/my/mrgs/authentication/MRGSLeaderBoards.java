/*
 * Marker type returned by getLeaderBoards; it declares no members.
 */
package games.my.mrgs.authentication;

public interface MRGSLeaderBoards {
}
