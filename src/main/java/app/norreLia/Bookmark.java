/*
 * Serializable value that identifies a bookmarked course by course id, course code and institution
 * id. equals and hashCode use all three, so BookmarkManager's list lookups treat separately built
 * bookmarks with equal values as the same bookmark.
 */
package app.norreLia;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Bookmark implements Serializable {

    private static final long serialVersionUID = 8181065907508713215L;

    int courseID;
    String courseCode;
    int institutionID;
    public Bookmark(int _courseID, String _courseCode, int _institutionID)
    {
        courseID = _courseID;
        courseCode = _courseCode;
        institutionID = _institutionID;
    }
    public Bookmark()
    {
        courseID = 0;
        courseCode = null;
        institutionID = 0;
    }
    public boolean isEqualToBookmark(Bookmark bookmark)
    {
        if (this == bookmark)
            return true;

        // The code is compared first. A null courseCode on this side, as left by the no-argument
        // constructor, or a null argument throws NullPointerException unless both are the same
        // object.
        if (!this.courseCode.equals(bookmark.courseCode))
            return false;
        if (this.institutionID != bookmark.institutionID)
            return false;
        if (this.courseID != bookmark.courseID)
            return false;

        return true;
    }

    @Override
    public boolean equals(Object object)
    {
        if (object == this)
            return true;

        if (object == null || !(object instanceof Bookmark))
            return false;

        return isEqualToBookmark((Bookmark)object);
    }

    @Override
    public int hashCode()
    {
        // Example: courseID 2, institutionID 5 and a code whose hashCode is 100 give 2*3 + 100 +
        // 5*7 = 141. Large values wrap on int overflow, and a null courseCode throws.
        return courseID * 3 + courseCode.hashCode() + institutionID * 7;
    }

    /**
     * Both hooks only call the default mechanism, so the stored form is the plain fields.
     * serialVersionUID must stay unchanged for bookmarks already saved by BookmarkManager to load.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }

}
