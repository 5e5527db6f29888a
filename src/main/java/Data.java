/*
 * Holds the publication's metadata in Swing fields, tracks whether it has been saved, and reads
 * and writes it as a Java Properties XML file. One lazily created instance owns the fields, and
 * the static accessors reach them through getInstance(). buildDisplay places two Information panes
 * side by side above the lists panel and attaches the shared DataListener. Each edit then calls
 * hasChanged, which rechecks whether the book can be built and marks the data unsaved. Opener
 * restores options, content files, fields and lists in that order; Saver writes the same keys,
 * with an indexed prefix and a count for each list.
 */
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import shared.Information;

/**
  * Records most aspects of the publication:
  * identifier, title, subtitle, language, rights, publisher,
  * date, event, source and description, as well as the
  * creators, contributors and subjects held in the lists.
  * <p>The display is built by {@link #buildDisplay()}; the data
  * can be saved to and loaded from an XML specification file.</p>
  */
class Data implements ChangeListener {
	
		// Keys within the XML specification file
	static final String	CREATOR_COUNT		= "CREATOR_count",
						CREATOR_PREFIX		= "CREATOR_",
						CONTRIBUTOR_COUNT	= "CONTRIBUTOR_count",
						CONTRIBUTOR_PREFIX	= "CONTRIBUTOR_",
						SUBJECT_COUNT		= "SUBJECT_count",
						SUBJECT_PREFIX		= "SUBJECT_",
						XHTML_COUNT			= "XHTML_count",
						XHTML_PREFIX		= "XHTML_",
						ID_PREFIX			= "ID_",
						TITLE_PREFIX		= "TITLE_",
						PUBLISHER			= "Publisher",
						LANGUAGE			= "Language",
						SUBTITLE			= "Subtitle",
						SOURCE				= "Source",
						DESCRIPTION			= "Description",
						DESTINATION			= "Destination",
						FONTS_FOLDER		= "Fonts_folder",
						EVENT				= "Event",
						ID_SCHEME			= "ID_Scheme",
						RIGHTS_YEAR			= "Rights_year",
						RIGHTS_NAME			= "Rights_name",
						RIGHTS_COMMENT		= "Rights_comment",
						OPTION_PREFIX		= "OPTION_";
		
		// Other sundry stuff
	static final String	BOOK_SPEC_TYPE		= "ebb",
						BOOK_SPEC_EXT		= "." + BOOK_SPEC_TYPE;
		
	/**
	 * Shared by Opener and Saver, so both choosers list only files whose extension is "ebb".
	 */
	static final FileNameExtensionFilter
						FILTER = new FileNameExtensionFilter("eBK book builder specification (.ebb)", BOOK_SPEC_TYPE);
		
	/**
	 * Shown as the label between the rights year and name fields, and passed by callers to
	 * getRights as the separator between year and name.
	 */
	static final String	COPYRIGHT = " \u00A9 ";
	
	/**
	 * The empty first entry lets each combo show no choice; buildDisplay makes both combos
	 * editable, so typed values outside these lists are also possible.
	 */
	static final String[] EVENTS		= {"", "publication", "creation", "modification"},
						ID_SCHEMES	= {"", "DOI", "ISBN", "URI", "URL"};
				
	/**
	 * Gives a zero-padded year-month-day stamp, used to seed the date field when the instance is
	 * created.
	 */
	static final SimpleDateFormat DATE_FORMATTER	= new SimpleDateFormat("yyyy-MM-dd");
	
		// Field stuff
	static boolean	saved = true;
	/**
	 * While null, JFileChooser opens in its default directory; after a load or a save it holds the
	 * parent folder of the file used.
	 */
	protected static String userPath = null;
	
	/**
	 * Outer pane returned by getDisplay; it stays empty until buildDisplay fills it.
	 */
	Information information = Information.getInstance(true);
		
		// References
	private static eBKBuilder ebk = eBKBuilder.getInstance();
		
		// Stuff necessary for the display
	private JTextField	publisher		= new JTextField(),
						title			= new JTextField(),
						identifier		= new JTextField(),
						subtitle		= new JTextField(),
						language		= new JTextField(),
						copyrightYear	= new JTextField(),
						copyrightName	= new JTextField(),
						date			= new JTextField(today());		
		// Text-areas
	private JTextArea	rights		= new JTextArea(3, 30),
						description	= new JTextArea(3, 30),
						source		= new JTextArea(3, 30);
	
	/**
	 * Event and identifier scheme selections; getEvent and getIDScheme cast their selected items
	 * to String.
	 */
	private JComboBox<String> event		= new JComboBox<String>(EVENTS),
							idScheme	= new JComboBox<String>(ID_SCHEMES);
		
		// Lists
	private DataLists lists = DataLists.getInstance();
	
	/**
	 * One listener is shared by every watched text field and both combos, so any edit goes through
	 * hasChanged.
	 */
	private DataListener dataListener = new DataListener();
	
	/**
	 * Set by the first getInstance call; every static accessor reaches the fields through this
	 * instance.
	 */
	static Data INSTANCE = null;
			
	// ***************
	// *Constructor(s):*
	// ***************
	
	private Data() {
	
	}
	
	// *****************
	// *Instance access:*
	// *****************
	
	protected static Data getInstance() {
		
		// The field initialisers run here, so the date field gets today's stamp when the single
		// instance is first requested.
		if (INSTANCE == null) INSTANCE = new Data();
		
		return INSTANCE;
	}

		// **************
		// *Display box:*
		// **************
	
	protected JComponent getDisplay() {
		
		// Returns the outer pane's component, which has content only after buildDisplay has run.
		return information.getComponent();
	}
		
	/**
	 * Clears the outer pane and refills it: identifier, language, title, subtitle and rights go on
	 * the left, and publisher, date, event, source and description go on the right. The creator,
	 * contributor and subject lists go below both panes. loadFrom calls this before it fills the
	 * fields from a file.
	 */
	protected void buildDisplay() {
		
		information.clear();
		information.setPreferredSize(eBKBuilder.DEFAULT_INNER_SIZE);
		Information details = Information.getInstance(true);
		
		details.addLabelledText("Identifier", identifier, false);
		// Being editable lets a scheme outside ID_SCHEMES be typed; the action listener then marks
		// the data changed on selection or edit.
		idScheme.setEditable(true);
		idScheme.addActionListener(dataListener);
		details.addLabelledComponent("Scheme", idScheme, 4);
		language.getDocument().addDocumentListener(dataListener);
		details.addLabelledText("Language", language, true);
		details.addLabelledText("Title", title, false);
		subtitle.getDocument().addDocumentListener(dataListener);
		details.addLabelledText("Subtitle", subtitle, true);
		
		details.addComponent(Information.getLabel("Rights"), 1, 2, 1.0);
		copyrightYear.getDocument().addDocumentListener(dataListener);
		details.addLabelledText("Year", copyrightYear, true, 1);
		copyrightName.getDocument().addDocumentListener(dataListener);
		details.addLabelledText(COPYRIGHT, copyrightName, true);
		rights.getDocument().addDocumentListener(dataListener);
		details.addLabelledText("", rights, true);
		
		details.close();
		Information other = Information.getInstance(true);
		other.addLabelledText("Publisher", publisher, true);
		other.addLabelledText("Date", date, false, 1);
		event.setEditable(true);
		event.addActionListener(dataListener);
		other.addLabelledComponent("Event", event);
		source.getDocument().addDocumentListener(dataListener);
		other.addLabelledText("Source", source, true);
		description.getDocument().addDocumentListener(dataListener);
		other.addLabelledText("Description", description, true, 1.0);
		
		other.close();

		// A one-row, two-column grid gives both panes equal width side by side.
		final JPanel panel = new JPanel(new GridLayout(1, 2));
		panel.add(details.getComponent());
		panel.add(other.getComponent());
		
		information.addComponent(panel);
		information.addComponent(lists.getPanel());
		information.close();
		// Runs once after layout, so Build's enabled state matches the current language and
		// creators before any edit is made.
		changed();
	}
	
	/**
	 * Copies the title and identifier held by Content into this class's own fields, so the display
	 * mirrors them whenever a change event arrives.
	 */
	@Override
	public void stateChanged(ChangeEvent event) {
		
		identifier.setText(getIdentifier());
		title.setText(getTitle());
	}
	
	/**
	 * Resets only the publisher, the description, the event (to its empty first entry) and the
	 * lists; the other fields keep their text.
	 */
	void clear() {
		
		publisher.setText(null);
		description.setText(null);
		event.setSelectedIndex(0);

		getLists().clear();
	}

	/**
	 * Returns true at once when nothing is unsaved; otherwise the user's answer to the discard
	 * prompt decides the result.
	 */
	static boolean isSaved() {
		
		if (saved) return true;
		else return eBKBuilder.message.confirm(" - warning", "Current data has not been saved", "Do you wish to discard it", false);
	}

	static void markAsSaved() {
		
		setSaved(true);
	}
	
	/**
	 * Recomputes the Build enablement first, then flags the data as unsaved.
	 */
	static void hasChanged() {
		
		getInstance().changed();
		setSaved(false);
	}
	
	static void setSaved(boolean state) {
		
		// The file status is pushed only when the flag actually flips, so a run of keystrokes
		// updates it once.
		if (state != saved) eBKBuilder.setCurrentFileStatus(state);
		saved = state;
	}
	
	// *****************************
	// *Accessors (getters and the like:)*
	// *****************************
	
	/**
	  * The current date stamp starting point.
	  * @return	Today's date, formatted as yyyy-MM-dd.
	  */
	static String today() {
		
		return DATE_FORMATTER.format(new Date());
	}

	/**
	  * Reports the lists of creators, contributors and subjects
	  * held by the single instance.
	  * @return	The lists administrator.
	  */
	static DataLists getLists() {return getInstance().lists;}
	
	/**
	  * The selected event.
	  */
	static String getEvent() {return (String) getInstance().event.getSelectedItem();}
	
	/**
	  * The selected identifier scheme.
	  */
	static String getIDScheme() {return (String) getInstance().idScheme.getSelectedItem();}
	
	/**
	 * Raw language text; changed() requires at least two characters of it.
	 */
	static String getLanguage() {return getInstance().language.getText();}
	
	/**
	  * The current rights content.
	  */
	static String getRights(String copyright) {
		
		// Year and name must both be non-empty. For example, year Y, name N and separator " © "
		// give "Y © N", a newline, and then the comment. If either is empty, only the comment text
		// is returned.
		if (getInstance().copyrightYear.getDocument().getLength() > 0
				&& getInstance().copyrightName.getDocument().getLength() > 0)
			return getRightsYear() + copyright + getRightsName() + "\n" + getRightsComment();
		else return getRightsComment();
	}
	
	/**
	  * The current rights year.
	  */
	static String getRightsYear() {return getInstance().copyrightYear.getText().trim();}
	
	/**
	  * The current rights ownership.
	  */
	static String getRightsName() {return getInstance().copyrightName.getText();}

	/**
	  * The current rights comment material.
	  */
	static String getRightsComment() {return getInstance().rights.getText();}
	
	/**
	  * The current subtitle.
	  */
	static String getSubtitle() {return getInstance().subtitle.getText();}
	
	/**
	  * The current publisher.
	  */
	static String getPublisher() {return getInstance().publisher.getText();}
	
	/**
	  * The current description.
	  */
	static String getDescription() {return getInstance().description.getText();}
	
	/**
	  * The current source.
	  */
	static String getSource() {return getInstance().source.getText();}
	
	/**
	  * The current title.
	  */
	static String getTitle() {return Content.title.getText();}
	
	/**
	  * The current identifier.
	  */
	static String getIdentifier() {return Content.id.getText();}
	
	/**
	  * Allows for the title to be set from outside
	  * the class Data.
	  * @param text	The text to be used.
	  */
	static void setTitle(String text) {Content.title.setText(text);}
	
	/**
	  * Allows for the identifier to be set from outside
	  * the class Data.
	  * @param text	The IDENTIFIER to be used.
	  */
	static void setIdentifier(String text) {Content.id.setText(text);}
	
	/**
	  * Whenever changes are made to the data, this method
	  * helps to determine whether there is sufficient material
	  * to enable building the book.
	  */
	void changed() {

		// Build is enabled only when the language has two or more characters and at least one
		// creator exists. For example, "en" with one creator enables it, while "e" or an empty
		// creator list disables it.
		eBKBuilder.setBookEnabled(
				language.getDocument().getLength() >= 2
				&& DataLists.getInstance().getCreators().getListSize() > 0);
	}
	
	/**
	 * Turns any action or text insertion or removal into hasChanged; attribute-only document
	 * changes are ignored.
	 */
	class DataListener implements ActionListener, DocumentListener {

		@Override
		public void actionPerformed(ActionEvent event) {
			
			hasChanged();
		}

		@Override
		public void changedUpdate(DocumentEvent event) {

		}

		@Override
		public void insertUpdate(DocumentEvent event) {
			
			hasChanged();
		}

		@Override
		public void removeUpdate(DocumentEvent event) {
			
			hasChanged();
		}
	}

	// ***************************
	// *Loading and saving files:*
	// ***************************

	static class Opener implements ActionListener {
		
		/**
		 * Parent window for the open dialog.
		 */
		eBKBuilder frame;
		
		Opener(eBKBuilder frame) {
			
			this.frame = frame;
		}
		
		@Override
		public void actionPerformed(ActionEvent event) {
			
			// The chooser is shown only when Content.clear() returns true; otherwise nothing is
			// loaded.
			if (Content.clear()) {
				
				JFileChooser chooser = new JFileChooser(userPath);
				
				chooser.setFileFilter(Data.FILTER);	// Allows for .ebb files only!
				if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
					
					File file = chooser.getSelectedFile();
					loadFrom(file);
					// Remembered after the load so the next chooser starts in the same folder.
					Data.userPath = file.getParent();
				}
			}
		}

		/**
		 * Reads the file and restores the menu options, title and identifier, content files and
		 * their titles, fields, folders, and the creator, contributor and subject lists, in that
		 * order. It then marks the result as the current saved file.
		 */
		void loadFrom(File input) {
			
			Properties properties = new Properties();
			
			String arg = null;
			
			try {
				// loadFromXML expects the Properties XML format; a file in another format raises
				// an IOException, which the outer catch handles.
				properties.loadFromXML(new FileInputStream(input));
				
				// A missing option key parses as false, so options absent from the file are
				// switched off.
				for (Menus.Option option : Menus.Option.values())
					option.setState(Boolean.parseBoolean(properties.getProperty(
							Data.OPTION_PREFIX + option.toString().toLowerCase())));
				
				Data.setTitle(properties.getProperty("Title"));
				Data.setIdentifier(properties.getProperty("Identifier"));
				
				// Reused as the entry count for each indexed group in turn.
				int count = -1;
				
				//** Retrieve the XHTML and associated titles *
				
				try {
					// Without an XHTML_count key, no content files are added.
					String number = properties.getProperty(Data.XHTML_COUNT);
					if (number != null) {
						
						count = Integer.parseInt(number);
						
						for (int i = 0; i < count; i += 1) {
							
							// Kept in arg, declared outside the try, so the error messages below
							// can name the last path read.
							arg = properties.getProperty(Data.XHTML_PREFIX + i);
							ContentFile loaded = Content.getInstance().addContentFile(new File(arg));
							
							String text = properties.getProperty(Data.TITLE_PREFIX + i);
							
							// A TITLE_ key exists only for files whose title was changed before
							// saving; the other files keep their own titles.
							if (text != null) {
								
								loaded.setTitle(text);
								Content.getInstance().list.reselect();
							}
						}
					}
				} catch (NumberFormatException problem) {
					
					// A malformed file count stops the load here, so fields and lists are left
					// unfilled.
					malformedNumber(null, input); return;
				}
				
				// Each setText below fires the document listeners and marks the data unsaved;
				// markAsSaved at the end resets that flag.
				Data.getInstance().buildDisplay();
				Data.getInstance().publisher.setText(properties.getProperty(Data.PUBLISHER));
				Data.getInstance().subtitle.setText(properties.getProperty(Data.SUBTITLE));
				Data.getInstance().description.setText(properties.getProperty(Data.DESCRIPTION));
				Data.getInstance().source.setText(properties.getProperty(Data.SOURCE));
				// Because buildDisplay has just made the combos editable, a stored value outside
				// the preset list is still selected and shown.
				Data.getInstance().event.setSelectedItem(properties.getProperty(Data.EVENT));
				Data.getInstance().idScheme.setSelectedItem(properties.getProperty(Data.ID_SCHEME));
				Data.getInstance().language.setText(properties.getProperty(Data.LANGUAGE));
				Data.getInstance().copyrightYear.setText(properties.getProperty(Data.RIGHTS_YEAR));
				Data.getInstance().copyrightName.setText(properties.getProperty(Data.RIGHTS_NAME));
				Data.getInstance().rights.setText(properties.getProperty(Data.RIGHTS_COMMENT));
				
				// Destination and fonts folder are optional; if a key is absent, Book's current
				// setting is left untouched.
				String folder = properties.getProperty(Data.DESTINATION);
				if (folder != null)
					Book.setDestination(new File(folder));
				
				folder = properties.getProperty(Data.FONTS_FOLDER);
				if (folder != null)
					Book.setFontsFolder(new File(folder));
				
				try {
					String number = properties.getProperty(Data.CREATOR_COUNT);
					if (number != null) {
						
						count = Integer.parseInt(number);
						
						for (int i = 0; i < count; i += 1) {
							
							String value = properties.getProperty(Data.CREATOR_PREFIX + i);
							DataLists.Entity creator = new DataLists.Entity(value);
							
							// Entries with an unrecognised role only raise a warning, so the list
							// may end up shorter than the stored count.
							if (creator.isRecognised()) {
								Data.getLists().getCreators().addItem(creator);
								Data.getLists().getCreators().reselect();
							} else {
								eBKBuilder.message.warning(
										"Creator \"" + value + "\"" + " has unrecognised role and has been ignored");
							}
						}
					}
				} catch (NumberFormatException problem) {
					
					malformedNumber(Data.CREATOR_COUNT, input); return;
				}
				
				try {
					String number = properties.getProperty(Data.CONTRIBUTOR_COUNT);
					if (number != null) {
						
						count = Integer.parseInt(number);
						
						for (int i = 0; i < count; i += 1) {
							
							String value = properties.getProperty(Data.CONTRIBUTOR_PREFIX + i);
							DataLists.Entity contributor = new DataLists.Entity(value);
							
							if (contributor.isRecognised()) {
								Data.getLists().getContributors().addItem(contributor);
								Data.getLists().getContributors().reselect();
							} else {
								eBKBuilder.message.warning(
										"Contributor \"" + value + "\""
										+ " has unrecognised role and has been ignored");
							}
						}
					}
				} catch (NumberFormatException problem) {
					
					malformedNumber(Data.CONTRIBUTOR_COUNT, input);
				}
				
				try {
					String number = properties.getProperty(Data.SUBJECT_COUNT);
					if (number != null) {
						
						count = Integer.parseInt(number);
						
						for (int i = 0; i < count; i += 1) {
							
							// Subjects are added as plain strings, with no role check.
							String value = properties.getProperty(Data.SUBJECT_PREFIX + i);

							Data.getLists().getSubjects().addItem(value);
							Data.getLists().getSubjects().reselect();
						}
					}
				} catch (NumberFormatException problem) {
					
					malformedNumber(Data.SUBJECT_COUNT, input); return;
				}

				// Recomputes Build enablement from the loaded language and creators, then records
				// the file as current and saved.
				Data.getInstance().changed();
				Content.getInstance().changed();
				eBKBuilder.setFileStatus(input, true);
				Data.markAsSaved();
				
			} catch (FileNotFoundException problem) {
				eBKBuilder.message.error("Failed to find file " + arg, problem);
			} catch (IOException problem) {
				eBKBuilder.message.error("Reading file " + arg + " failed", problem);
				Content.clear();
			}
		}
		
		/**
		 * A null message stands for the XHTML count, which has no key name of its own in the
		 * warning.
		 */
		private void malformedNumber(String message, File input) {
			
			if (message == null) message = "Number";
			
			eBKBuilder.message.warning(message + " is malformed in " + input.getName());
		}
	}

	static class Saver implements ActionListener {
		
		/**
		 * When true, the chooser is always shown, even if a current file exists.
		 */
		boolean saveAs;
		
		Saver(boolean state) {
			
			saveAs = state;
		}
		
		@Override
		public void actionPerformed(ActionEvent event) {
			
			// The chooser is shown for Save As or when there is no current file; otherwise the
			// data is written straight to the current file.
			if (saveAs || eBKBuilder.currentFile == null) {
				
				JFileChooser chooser = new JFileChooser(userPath);
				
				chooser.setFileFilter(Data.FILTER);	// Allows for .ebb files only!
				// Preselects the current file, so Save As starts from its name and folder.
				if (eBKBuilder.currentFile != null)
					chooser.setSelectedFile(eBKBuilder.currentFile);
				if (chooser.showSaveDialog(ebk) == JFileChooser.APPROVE_OPTION) {
					
					File file = forceToBookSpecType(chooser.getSelectedFile());
					
					// An existing file is overwritten only after the user confirms the
					// replacement.
					if (!file.exists()
							|| eBKBuilder.message.confirm(" - warning",
									"File " + file.getName() + " already exists", "Do you wish to replace it", true)) {
						
						Data.userPath = file.getParent();
						
						save(file);
					}
				}
			} else save(eBKBuilder.currentFile);
		}
		
		/**
		 * Writes the keys that loadFrom reads, so any new field must be added to both places under
		 * the same key.
		 */
		void save(File output) {
			
			try {
				Properties settings = new Properties();
				
				settings.setProperty("Title", Data.getTitle());
				settings.setProperty("Identifier", Data.getIdentifier());
				
				for (Menus.Option option : Menus.Option.values())
					settings.setProperty(Data.OPTION_PREFIX + option.toString().toLowerCase(),
							Boolean.toString(option.getState()));
				
				int i = 0;
				
				Object[] files = Content.getInstance().getContentFiles();
				
				// i ends equal to files.length, so the count matches the entries written. For
				// example, three files give XHTML_0 to XHTML_2 and a count of 3.
				for (; i < files.length; i += 1) {
					
					ContentFile currentFile = (ContentFile) files[i];
					settings.setProperty(Data.XHTML_PREFIX + i, currentFile.getFile().getPath());
					
					// A title is stored only when it was changed, which is why loadFrom treats a
					// TITLE_ key as optional.
					if (currentFile.hasNewTitle())
						settings.setProperty(Data.TITLE_PREFIX + i, currentFile.getTitle());
				}
				settings.setProperty(Data.XHTML_COUNT, Integer.toString(i));
				
				// Each value is stored only if non-null, matching loadFrom, which leaves a field
				// empty when its key is absent.
				String publisher = Data.getPublisher();
				if (publisher != null) settings.setProperty(Data.PUBLISHER, publisher);
				String subtitle = Data.getSubtitle();
				if (subtitle != null) settings.setProperty(Data.SUBTITLE, subtitle);
				String description = Data.getDescription();
				if (description != null) settings.setProperty(Data.DESCRIPTION, description);
				String source = Data.getSource();
				if (source != null) settings.setProperty(Data.SOURCE, source);
				String destination = Book.getDestinationPath();
				if (destination != null) settings.setProperty(Data.DESTINATION, destination);
				destination = Book.getFontsFolderPath();
				if (destination != null) settings.setProperty(Data.FONTS_FOLDER, destination);
				String event = Data.getEvent();
				if (event != null) settings.setProperty(Data.EVENT, event);
				String idScheme = Data.getIDScheme();
				if (idScheme != null) settings.setProperty(Data.ID_SCHEME, idScheme);
				String language = Data.getLanguage();
				if (language != null) settings.setProperty(Data.LANGUAGE, language);
				String rightsYear = Data.getRightsYear();
				if (rightsYear != null) settings.setProperty(Data.RIGHTS_YEAR, rightsYear);
				String rightsName = Data.getRightsName();
				if (rightsName != null) settings.setProperty(Data.RIGHTS_NAME, rightsName);
				String rightsComment = Data.getRightsComment();
				if (rightsComment != null) settings.setProperty(Data.RIGHTS_COMMENT, rightsComment);
				
				// Entities are saved through toString and rebuilt by loadFrom through the Entity
				// String constructor, so the two formats must stay in step.
				Object[] entities = Data.getLists().getCreators().toArray();
				for (i = 0; i < entities.length; i += 1)
					settings.setProperty(Data.CREATOR_PREFIX + i, entities[i].toString());
				settings.setProperty(Data.CREATOR_COUNT, Integer.toString(i));
				
				entities = Data.getLists().getContributors().toArray();
				for (i = 0; i < entities.length; i += 1)
					settings.setProperty(Data.CONTRIBUTOR_PREFIX + i, entities[i].toString());
				settings.setProperty(Data.CONTRIBUTOR_COUNT, Integer.toString(i));
				
				entities = Data.getLists().getSubjects().toArray();
				for (i = 0; i < entities.length; i += 1)
					settings.setProperty(Data.SUBJECT_PREFIX + i, ((String) entities[i]));
				settings.setProperty(Data.SUBJECT_COUNT, Integer.toString(i));
				
				// The XML header comment carries the current title.
				settings.storeToXML(new FileOutputStream(output), "Epublisher - " + Data.getTitle());
				eBKBuilder.setFileStatus(output, true);
				Data.markAsSaved();
				
			} catch (FileNotFoundException problem) {
				eBKBuilder.message.error("Failed to create file " + output.getName(), problem);
			} catch (IOException problem) {
				eBKBuilder.message.error("Writing file " + output.getPath() + " failed", problem);
			}
		}
		
		/**
		 * Makes the name end in ".ebb". "dir/book" becomes "dir/book.ebb", "dir/book.txt" becomes
		 * "dir/book.ebb", and "dir/book.ebb" is returned as is. The match is case-sensitive, so
		 * "book.EBB" becomes "book.ebb".
		 */
		File forceToBookSpecType(File file) {
			
			String name = file.getPath();
			int i = name.lastIndexOf('.');
			
			// A dot before the last separator belongs to a folder name. For example, "my.dir/book"
			// is treated as having no extension and becomes "my.dir/book.ebb".
			if (i < name.lastIndexOf(File.separatorChar)) i = -1;
			if (i < 0) return new File(name + Data.BOOK_SPEC_EXT);
			
			String type = name.substring(i + 1);
			
			if (type.equals(Data.BOOK_SPEC_TYPE)) return file;
			else return new File(name.substring(0, i) + Data.BOOK_SPEC_EXT);
		}
	}
	
}
