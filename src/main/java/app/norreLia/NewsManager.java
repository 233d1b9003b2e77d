/*
 * Loads news items for the app from an XML feed. loadNews downloads the feed into a local
 * news.xml; on success or failure the callback reparses the file through readNewsFromFile, which
 * falls back to a bundled asset, and then notifies the single NewsDelegate. parseNewsXML turns
 * each WhatsNew element into a News object, filling the English and Traditional Chinese fields and
 * deriving Simplified Chinese from the Traditional text. The shared instance also carries
 * selectedIdx, written by the list screen and read by the content screen.
 */
package app.norreLia;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app.norreLia.norreLiaLocalization.NavigatorLanguage;

public class NewsManager implements DownloadHelper.DownloadDelegate {	

	/**
	 * Marks which child element is open, so the parser knows which News field the next text event
	 * belongs to.
	 */
	enum NewsElement
	{
		None,
		Date,
		NameEn,
		NameTc,
		DescEn,
		DescTc
	};

	static NewsManager sharedNewsManager;

	/**
	 * Creates the shared instance lazily, under a lock on the class so concurrent first calls
	 * still get one instance.
	 */
	static NewsManager sharedManager() {
		synchronized (NewsManager.class) {
			if (sharedNewsManager == null) {
				sharedNewsManager = new NewsManager();
			}	
			return sharedNewsManager;
		}
	}

	DownloadHelper		downloadHelper;

	NewsDelegate delegate;
	ArrayList<News> allNews;
    public int selectedIdx;

	/**
	 * Appends to allNews, so the list must already exist; readNewsFromFile creates it first. A
	 * start tag opens a new News or selects a field, and every end tag resets the field to None,
	 * so whitespace text between elements is not stored. Only a closing WhatsNew adds the item.
	 * Any parse error is caught and logged, and items added before it stay in the list.
	 */
	void parseNewsXML(InputStream answeris) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();

			// A null encoding lets the parser determine the encoding from the stream itself.
			xpp.setInput(answeris, null);

			News news = null;
			int eventType = xpp.getEventType();
			NewsElement currentElement = NewsElement.None;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String name = xpp.getName();
					if (name.equals("WhatsNew")) {
						news = new News();
						currentElement = NewsElement.None;
					}
					else if (name.equals("news2013_date")) {
						currentElement = NewsElement.Date;
					}
					else if (name.equals("news2013_name_en")) {
						currentElement = NewsElement.NameEn;
					}
					else if (name.equals("news2013_name_tc")) {
						currentElement = NewsElement.NameTc;
					}
					else if (name.equals("news2013_description_en")) {
						currentElement = NewsElement.DescEn;
					}
					else if (name.equals("news2013_description_tc")) {
						currentElement = NewsElement.DescTc;
					}
					else {
						currentElement = NewsElement.None;
					}

				}
				else if (eventType == XmlPullParser.END_TAG) {
					String name = xpp.getName();
					if (news != null && name.equals("WhatsNew")) {
						allNews.add(news);
						news = null;
					}
					currentElement = NewsElement.None;
				}
				else if (eventType == XmlPullParser.TEXT) {
					if (news != null) {
						switch (currentElement) {
							case None: break;
							case Date:
								news.strDate = xpp.getText();
								break;
							case NameEn:
								news.strTitles[NavigatorLanguage.ENGLISH.ordinal()] = xpp.getText();
								break;
							// Each Traditional Chinese title also fills the Simplified Chinese
							// slot by conversion, so the feed needs no Simplified Chinese
							// elements.
							case NameTc: {
								news.strTitles[NavigatorLanguage.TRADITIONAL_CHINESE.ordinal()] = xpp.getText();
								// derive Simplified Chinese from Traditional Chinese
								news.strTitles[NavigatorLanguage.SIMPLIFIED_CHINESE.ordinal()] = TC2SCManager.sharedManager().scStringWithTCString(news.strTitles[NavigatorLanguage.TRADITIONAL_CHINESE.ordinal()]);
							}
								break;
							case DescEn:
								news.strContents[NavigatorLanguage.ENGLISH.ordinal()] = xpp.getText();
								break;
							case DescTc: {
								news.strContents[NavigatorLanguage.TRADITIONAL_CHINESE.ordinal()] = xpp.getText();
								news.strContents[NavigatorLanguage.SIMPLIFIED_CHINESE.ordinal()] = TC2SCManager.sharedManager().scStringWithTCString(news.strContents[NavigatorLanguage.TRADITIONAL_CHINESE.ordinal()]);
							}
								break;
						}
					}
				}

				eventType = xpp.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the list with a new empty one, then parses the downloaded copy in app-private
	 * storage if it exists, otherwise the asset of the same name. If neither opens, the list stays
	 * empty.
	 */
	void readNewsFromFile() {
		allNews = new ArrayList<News>();

		InputStream fs = null;
		try {
			fs = norreLia.sharedMainActivity().openFileInput("news.xml");
		} catch (FileNotFoundException e) {
			// no downloaded copy, fall back to the bundled asset
		}

		if (fs == null) {
			try {
				fs = norreLia.sharedMainActivity().getAssets().open("news.xml");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (fs != null)
		{
			parseNewsXML(fs);
			try {
				fs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Setting allNews to null makes allNews() reread the file on its next call. The download saves
	 * to news.xml, the name readNewsFromFile opens.
	 */
	void loadNews(Context context) {
        if (downloadHelper == null) {
            downloadHelper = new DownloadHelper();
        }

		this.allNews = null;
        this.downloadHelper.delegate = this;
        this.downloadHelper.downloadAsLocalFile(context.getString(R.string.kAPI_URL_BASE) + "whatsnew2013.php", "news.xml");

	}

    @Override
    public void downloadCompleted() {

		// The helper's delegate is released before parsing, so this manager only receives
		// callbacks from a download it started.
		downloadHelper.delegate = null;

        // read file
        readNewsFromFile();
		
		if (delegate != null) {
			delegate.onNewsUpdated();
		}
    }

    @Override
    public void downloadFailed(Error error) {

		downloadHelper.delegate = null;

		// read file
		readNewsFromFile();
		
		if (delegate != null) {
			delegate.onNewsUpdated();
		}
    }
    
    /**
     * Reads the file on first use or after loadNews has cleared the list; otherwise returns the
     * list already held.
     */
    public ArrayList<News> allNews() {
    	if (allNews == null) {
    		readNewsFromFile();
    	}
    	return allNews;
    }

    /**
     * Returns null until the list has been read; after that, returns the item at selectedIdx.
     */
    public News getSelectedNews() {
        if (allNews == null) {
            return null;
        }
        return allNews.get(selectedIdx);
    }

	public interface NewsDelegate {
		public void onNewsUpdated();
	}
}
