/*
 * Keeps the user's bookmarks in a process-wide singleton list that is loaded once from
 * SharedPreferences when the instance is created. The list is stored as a Java-serialized object,
 * Base64-encoded, under a single key. add and remove change only memory and then notify every
 * registered listener, so saveBookmarks must be called explicitly to persist changes. Duplicate
 * checks and lookups rely on Bookmark.equals.
 */
package app.norreLia;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BookmarkManager {
    public static final String PREFS_NAME = "bookmarks";

    protected ArrayList<Bookmark> bookmarks;
    public int courseID;
    public String courseCode;
    public int institutionID;

    private List<OnBookmarkChangedListener> changedListeners;

    private static BookmarkManager _sharedManager;
    /**
     * Package-private, so other code should go through sharedManager. Loading here means the first
     * sharedManager call reads storage, which requires Application.getInstance to return a
     * context.
     */
    BookmarkManager() {
        changedListeners = new ArrayList<OnBookmarkChangedListener>();
        loadBookmarks();
    }
    public static BookmarkManager sharedManager()
    {
        synchronized (BookmarkManager.class)
        {
            if (_sharedManager == null)
            {
                _sharedManager = new BookmarkManager();
            }
            return _sharedManager;
        }
    }

    protected void loadBookmarks()
    {
        Context context = Application.getInstance();
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String codedBookmarks = settings.getString("bookmarks", null);

        if (codedBookmarks != null) {
            try {

                byte[] stateBytes = Base64.decode(codedBookmarks.getBytes(), Base64.DEFAULT);
                ByteArrayInputStream bais = new ByteArrayInputStream(stateBytes);
                ObjectInputStream ois = new ObjectInputStream(bais);
                Object object = ois.readObject();
                // Either a HashSet or an ArrayList is accepted, and a set becomes a list in the
                // set's iteration order. Any other object type leaves bookmarks null until the
                // finally block runs.
                if (object instanceof HashSet<?>)
                    bookmarks = new ArrayList<Bookmark>((HashSet<Bookmark>)object);
                else if (object instanceof ArrayList<?>)
                    bookmarks = (ArrayList<Bookmark>)object;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            } finally
            {
                // This runs after the caught failures too, so bookmarks is never null after
                // loading; unreadable data yields an empty list.
                if (bookmarks == null) {
                    bookmarks = new ArrayList<Bookmark>();
                }
            }
        }
        else
        {
            bookmarks = new ArrayList<Bookmark>();
        }
    }
    public void saveBookmarks()
    {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutput out = new ObjectOutputStream(baos);
            // The whole list is serialized on every save, so the stored string grows with the
            // number of bookmarks.
            out.writeObject(bookmarks);
            out.close();

            Context context = Application.getInstance();
            SharedPreferences.Editor settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
            settings.putString("bookmarks", new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT)));
            // commit is synchronous. A serialization failure is printed before the editor is
            // opened, so the stored value stays unchanged.
            settings.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean addBookmark(Bookmark bookmark)
    {
        boolean result = false;
        // contains uses Bookmark.equals, so a bookmark with the same three values is not added
        // twice. In that case result stays false and no listener is called.
        if (!bookmarks.contains(bookmark))
        {
            result = bookmarks.add(bookmark);
            for (OnBookmarkChangedListener listener : changedListeners) {
                listener.onBookmarkChanged();
            }
        }
        return result;
    }
    public boolean removeBookmark(Bookmark bookmark)
    {
        // Removes the first equal element. Listeners fire only when something was actually
        // removed.
        boolean result = bookmarks.remove(bookmark);
        if (result)
        {
            for (OnBookmarkChangedListener listener : changedListeners) {
                listener.onBookmarkChanged();
            }
        }
        return result;
    }
    public boolean contatinsBookmark(Bookmark bookmark)
    {
        return bookmarks.contains(bookmark);
    }

    public void addOnBookmarkChangedListener(OnBookmarkChangedListener listener)
    {
        // Registering the same listener twice means it is notified twice per change. Listeners are
        // held until they are removed.
        changedListeners.add(listener);
    }
    public void removeOnBookmarkChangedListener(OnBookmarkChangedListener listener)
    {
        changedListeners.remove(listener);
    }
    interface OnBookmarkChangedListener
    {
        void onBookmarkChanged();
    }
}
