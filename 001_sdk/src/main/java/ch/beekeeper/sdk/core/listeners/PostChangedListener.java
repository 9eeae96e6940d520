/*
 * Callback notified when a post is added, removed or changed.
 */
package ch.beekeeper.sdk.core.listeners;

import ch.beekeeper.sdk.core.model.Post;

public interface PostChangedListener
{
    void onAddPost(Post post);

    void onRemovePost(Post post);

    void onPostChanged(Post post);
}
