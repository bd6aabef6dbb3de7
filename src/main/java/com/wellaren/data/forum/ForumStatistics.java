/*
 * The six counts that getStatistics reads from the service's statistics answer, boxed so that null
 * can mean absent.
 */
package com.wellaren.data.forum;

/**
 * The forum's counts; a count the service leaves out is null.
 */
public final class ForumStatistics {
    public Long totalThreads;
    public Long totalPosts;
    public Long totalMembers;
    public Long activeMembers;
    public Long totalOnline;
    public Long guestOnline;
}
