/*
 * A subclass of androidx FileProvider that adds no members, so all of its behavior comes from
 * FileProvider.
 */
package ai.alrara.subcast.mobileplugin;

import androidx.core.content.FileProvider;

public final class SubcastFileProvider extends FileProvider {
}
