/*
 * Builds an ePub package on disk from the book's content files, stylesheets, used images and
 * optional fonts, then zips it into a single .epub file. A single Book instance sets up a Swing
 * panel with destination and fonts fields, a list of package paths and an information pane. Folder
 * picks or clears the folders and wipes the previous build. The Build button runs build(), which
 * copies files under the destination folder, wraps each in an Element and writes the NCX, OPF,
 * mimetype and container.xml files. Packer then writes the elements, in list order, as zip
 * entries. The Build button is only enabled after a destination is chosen, and Pack only after a
 * successful build; static fields share this state with the static methods.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import shared.FileUtilities;
import shared.Information;

/* A Book object is used to specify the build and preview modes and the packing process. */
class Book implements ActionListener, ListSelectionListener {

	/** Constants **/
	private static final int ZIP_BUFFER_SIZE =  8192;
	/**
	 * Shown in the fonts field whenever no fonts folder is set; setFontsFolder(null) puts it back.
	 */
	private static final String NO_FONTS = "Fonts folder not specified";
	/**
	 * Limit used by Element.opening when it previews a text file.
	 */
	private static final int MAX_DISPLAY_LINES = 15; // maximum lines of file displayed
	private static final String CONTENT_FILE_ZIP_FOLDER = "content"; // folder name for content files in zip file
	private static final String FONTS_SUB_FOLDER = "fonts"; // subfolder for fonts in zip file.
	/**
	 * This disk path uses File.separator. Inside the package, font paths are built from
	 * CONTENT_FILE_ZIP_FOLDER and FONTS_SUB_FOLDER joined with "/" by Element.concatenate, giving
	 * "content/fonts/".
	 */
	private static final String FONTS_FOLDER = CONTENT_FILE_ZIP_FOLDER + File.separator + FONTS_SUB_FOLDER; // combined.
	/**
	 * These media types are written into the OPF manifest. Element.opening compares FONT by
	 * reference, so font elements must be given this exact constant.
	 */
	private static final String CONTENT = "application/xhtml+xml"; // mime-types for eBook package items.
	private static final String CSS = "text/css";
	private static final String NAVIGATION = "application/x-dtbncx+xml";
	private static final String FONT ="font/opentype";
	/**
	 * Element names used by the XML writers below.
	 */
	private static final String CONTAINER = "container"; // tags for XML files.
	private static final String DUBLIN_CORE = "dc:";
	private static final String MANIFEST = "manifest";
	private static final String METADATA = "metadata";
	private static final String NCX = "ncx";
	private static final String ROOTFILES = "rootfiles";
	private static final String SPINE = "spine";
	private static final String TABLE_OF_CONTENTS = "toc";
	/**
	 * One value serves as the OPF package unique-identifier, the id of the dc:identifier element
	 * and the NCX dtb:uid, which ties the three together.
	 */
	private static final String DEFAULT_OPF_UNIQUE_IDENTIFIER = "SD-EBK-UI";
	private static final String EBK_BUILDER = "eBKBuilder1-";
	/**
	 * The OPF and NCX elements get an empty folder, so both files sit at the package root under
	 * these names.
	 */
	private static final String OPF_ENTRY = EBK_BUILDER +"book.opf"; // root of eBook package
	private static final String NCX_ENTRY = EBK_BUILDER + "toc.ncx"; // table of contents file

	/** Kinds of folder that can be chosen. */
	protected  static enum FolderType {DESTINATION, FONTS, NULL};

	/**
	 * The static fields are used by the static methods clear, setDestination and setFontsFolder,
	 * so the constructor must run before any of them is called.
	 */
	private static eBKBuilder ebkBuilder;
	/**
	 * Outer panel that holds the labelled folder fields and the split pane; getDisplay returns its
	 * component.
	 */
	private static Information main = Information.getInstance(false);
	protected static JTextField destinationPath; // package will be stored here
	protected static JTextField fontsFolderPath;
	private static Information information;
	private static File destinationFolder = null; //where the package is to be stored.
	private static File fontsFolder = null; // optional fonts folder.
	protected static String userPath = System.getProperty("user.dir"); // used with choosers.
	private static JButton build; // or rebuild.
	private static JButton pack;
	/**
	 * Holds one package name per element, at the same index as elements; valueChanged depends on
	 * that alignment.
	 */
	private static DefaultListModel<String> listModel = new DefaultListModel<String>();
	private static Information.List list;
	/**
	 * Emptied by clear and refilled from Content at the start of each build.
	 */
	ArrayList<ContentFile> contentFiles = new ArrayList<ContentFile>(); // lists all eBook content files.
	/**
	 * Packing order is list order. build puts the mimetype element at index 0 and container.xml at
	 * index 1 after everything else has been added.
	 */
	ArrayList<Element> elements = new ArrayList<Element>(); // these elements go into package!
	/**
	 * These hold the last built NCX and OPF elements. writeSpine reads the NCX id, and
	 * containerFile reads the OPF path.
	 */
	private Element ncxElement = null;
	private Element opfElement = null;
	
	// Singleton to ensure use of a single object
	static Book INSTANCE = null;

	/** Show list of file paths and destination folder. */
	private Book(eBKBuilder frame) {
		// Kept so that Folder can use the frame as the parent of its chooser dialog.
		ebkBuilder = frame;
		
		/* Book */
		destinationPath = new JTextField("Destination folder not specified");
		main.addLabelledText("Destination folder", destinationPath, false, true);
		fontsFolderPath = new JTextField(NO_FONTS);
		main.addLabelledText("Fonts folder", fontsFolderPath, false, true);
		JPanel left = new JPanel(new BorderLayout());
		JPanel right = new JPanel(new BorderLayout());
		right.add(Information.getLabel("Information"), BorderLayout.NORTH);
		information = Information.getInstance(true);
		right.add(information.getComponent(), BorderLayout.CENTER);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
		left.add(Information.getLabel("Files"), BorderLayout.NORTH);
		// The list shows listModel, and selecting a row shows that element's details.
		list = new Information.List(listModel);
    list.addListSelectionListener(this);
		left.add(new JScrollPane(list), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new GridLayout(1,3));
		left.add(buttons,BorderLayout.SOUTH);
		JButton button = new JButton("Destination");
    // The Destination button asks for a folder; a chosen folder enables Build.
    button.addActionListener(new Folder(FolderType.DESTINATION, ebkBuilder));
		button.setEnabled(true);
    buttons.add(button);
		// Build stays disabled until setDestination runs, because build() dereferences
		// destinationFolder.
		build = new JButton("Build");
    build.addActionListener(this);
		build.setEnabled(false);
    buttons.add(build);
		pack = new JButton("Pack");
    // Packer keeps a reference to this same list, so it sees the elements of each later build;
    // clear only empties the list.
    pack.addActionListener(new Packer(elements));
		pack.setEnabled(false);
    buttons.add(pack);
    main.addComponent(split);
	}
	
	/** Used to ensure that only one Book instance is created. 
	 *  @param ebkBuilder parent of the folder chooser */
	static Book getInstance(eBKBuilder ebkBuilder) {
		// The first call creates the instance and builds the panel. Later calls ignore their
		// argument and return the same object.
		if (INSTANCE == null) {
			INSTANCE =   new Book(ebkBuilder);
		}
		return INSTANCE;
	}

	/** @return the panel for preview. */
	JComponent getDisplay() {
		return main.getComponent();
	}
	
	/** Clear data from previous builds. */
	static void clear() {
		// Empties both lists together, so elements and listModel stay aligned.
		INSTANCE.elements.clear();
		INSTANCE.contentFiles.clear();
		listModel.clear();
		information.clear();
		// With Pack disabled, a new build must succeed before anything can be packed again.
		pack.setEnabled(false);
	}
	
	/** Set the folder where the eBook package should be built. */
	protected static void setDestination(File folder) {
		destinationFolder = folder;
		destinationPath.setText(destinationFolder.getPath());
		// A destination is now known, so a build can be attempted.
		build.setEnabled(true);
	}

	/** Set the folder where font files are stored, or none if null. */
	protected static void setFontsFolder(File folder) {
		fontsFolder = folder;
		fontsFolderPath.setText(folder == null ? NO_FONTS : folder.getPath());
	}

	/** @return the path of the folder where the eBook package will be stored. */
	static String getDestinationPath() {
		// Returns null before any destination is chosen.
		return destinationFolder == null ? null : destinationFolder.getPath();
	}

	/** @return the path of the folder where font files are stored. */
	static String getFontsFolderPath() {
		return fontsFolder == null ? null : fontsFolder.getPath();
	}

	/* ===========================================================================================================
	 * 
	 * Listener methods
	 * 
	 * ===========================================================================================================
	 */

	/** Show information on list element selected. */
	@Override
	public void valueChanged(ListSelectionEvent event) {
		// Skips the events fired while a selection is still changing, so each selection is shown
		// once.
		if (!event.getValueIsAdjusting()) {
			int index = ((Information.List) event.getSource()).getSelectedIndex();
			// The index is -1 when nothing is selected, for example after clear or clearSelection.
			if (index >= 0) {
				// The list row index is used directly as an index into elements.
				elements.get(index).display(information);
				information.validate();
			}
		}
	}

	/** Responds to the build button */
	@Override
	public void actionPerformed(ActionEvent event) {
		// When a build fails, clear drops the partly built elements, so Pack cannot ship an
		// incomplete package. The list and Pack are enabled only after a build with no errors.
		boolean built = build();
		if (!built) clear();
		list.setEnabled(built);
		pack.setEnabled(built);
	}
	
	/* ===========================================================================================================
	 * 
	 * Classes
	 * 
	 * ===========================================================================================================
	 */

	/* An Element corresponds to a file that will be included in the package */
	class Element {
		/**
		 * build passes false only for the mimetype element; Packer writes false entries as STORED.
		 */
		boolean compressed; // generally true, uncompressed for the mimetype file.
		/**
		 * Set by Packer once the entry is written; display and getStatus change their wording when
		 * it is set.
		 */
		private boolean packed = false;
		private String packagePath; // path to location in package.
		private File sourceFile;
		private String folder = null;
		private String mediaType;		
		private String id; // as used in package. 
		private JButton thumbnail = null;
		/**
		 * Created on first use by getImage and then reused.
		 */
		private Image image = null;
	
		/**
		 * The folders are joined into packagePath, each followed by "/". For example ("content",
		 * "css") gives "content/css/", and a single "" gives "" for files at the package root.
		 */
		Element(File file, String id, String mimeType, boolean compressed, String... folders) {
			this.sourceFile = file;
			this.compressed = compressed;
			packagePath = concatenate(folders, "/");			
			this.mediaType = mimeType;
			this.id = id;
		}
		
		/**
		 * Empty parts are skipped, so no "//" appears. Each kept part is followed by the
		 * separator: {"content", ""} gives "content/".
		 */
		String concatenate(String[] strings, String separator) {
			StringBuffer string = new StringBuffer();
			for (int i=0; i< strings.length; i++) {
				if (!strings[i].equals("")) {
					string.append(strings[i]);
					string.append(separator);
				}
			}
			return string.toString();
		}
		
		/** @return a text area containing the beginning of the file. */
		JTextArea opening() {
			JTextArea text = new JTextArea();
			try {
				if (mediaType == FONT) {
					FileInputStream stream = new FileInputStream(sourceFile);
					Font font = Font.createFont(Font.TRUETYPE_FONT, stream);
					text.append(font.getFontName());
					stream.close();
				} else {
					text.setTabSize(4);
					BufferedReader reader = new BufferedReader(new FileReader(sourceFile));
					int lines = 0;
					// The post-increment stops the loop after 15 lines. A 15-line file leaves
					// lines at 15 with nothing ready, so no "..." is added. A longer file still
					// has data ready, so "..." is appended.
					while (reader.ready() && (lines++ < MAX_DISPLAY_LINES)) {
						String line = reader.readLine();
						text.append(line + "\n");
					}
					if (lines >= MAX_DISPLAY_LINES && reader.ready()) {
						text.append("...\n");
					}
				}
			} catch (FontFormatException exception) {
				// These handlers replace any text read so far. The general IOException handler
				// appends instead, keeping the partial preview.
				text.setText("... failed read font file " + sourceFile.getName() + " (not TrueType?)");
			} catch (FileNotFoundException exception) {
				text.setText("... failed to find file " + sourceFile.getName());
			} catch (IOException exception) {
				text.append("... error while reading " + sourceFile.getName());
			}
			return text;
		}
		
		/** Display this element in information. */
		void display(Information information) {
			information.clear();
			information.addStringItem("ID", id);
			information.addStringItem("File", sourceFile.getPath()); // full path to source file
			information.addStringItem("Package path", packagePath);
			information.addStringItem("Media type", getMediaType());
			// Reads, for example, "will be compressed" before packing and "is stored" after.
			information.addStringItem("Packing mode", (packed ? "is" : "will be") + " " + (compressed ? "compressed" : "stored"));
			// Images get a thumbnail instead of a text preview. The thumbnail is stored in the
			// field and shown only when it is not null.
			if (mediaType != Image.IMAGE) {
				information.addItem("File contents", opening(), Information.getColouredBorder(), Color.WHITE);
			} else if ((thumbnail = getImage().getThumbnail(Color.WHITE, Information.BORDER)) != null) {
				information.addItem("Image", thumbnail);
			}
			information.addFiller();
		}
		
		/**
		 * Loads the image once and reuses it for display and media type.
		 */
		Image getImage() {
			if (image == null) {
				image = new Image(sourceFile);
			}
			return image;
		}
		
		String getMediaType() {
			// Image.IMAGE marks an image element. The real MIME type comes from the Image object
			// and goes into the manifest.
			if (mediaType == Image.IMAGE) {
				return getImage().getMimeType();
			} 
			return mediaType;
		}
		
		String getID() {
			return id;
		}

		String getPackagePath() {
			return packagePath;
		}
		
		/**
		 * The path used as the zip entry name and in the manifest. For example "content/css/" +
		 * "main.css" gives "content/css/main.css", and a root file gives just "mimetype".
		 */
		String getPackageName() {
			return packagePath + sourceFile.getName();
		}
		
		/**
		 * Returns empty until packed, then the method used: "deflated" or "stored".
		 */
		String getStatus() {
			if (!packed) {
				return "";
			}
			return compressed ? "deflated" : "stored";
		}

		void setPacked(boolean packed) {
			this.packed = packed;
		}

		boolean isPacked() {
			return packed;
		}
		
		/** @return the path in the eBook package. */
		public String toString() {
			return getPackageName();
		}
	}

	/** Chooses the destination or fonts folder, or clears the fonts folder; the previous build is then cleared. */
	static class Folder implements ActionListener {

		eBKBuilder ebkBuilder;
		FolderType type;

		Folder(FolderType type, eBKBuilder ebkBuilder) {
			this.ebkBuilder = ebkBuilder;
			this.type = type;
		}

		/** Choose a folder. */
		@Override
		public void actionPerformed(ActionEvent event) {
			// Clears the fonts folder without showing a chooser.
			if (type == FolderType.NULL) {
				setFontsFolder(null);
			} else {
				JFileChooser chooser = new JFileChooser(userPath);
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int status = chooser.showDialog(ebkBuilder, "Select");
				// A cancelled or failed dialog returns here, before the previous build is cleared.
				if (status != JFileChooser.APPROVE_OPTION) return;
				switch (type) {
				case DESTINATION: // content and package files will be stored here
					setDestination(chooser.getSelectedFile());
					// The next chooser opens in the folder just picked.
					userPath = destinationFolder.getPath(); // get the folder chosen
					break;
				case FONTS: // optional fonts folder
					setFontsFolder(chooser.getSelectedFile());
					userPath = fontsFolder.getPath(); // get the folder chosen
					break;
				// NULL is handled before the dialog, so no other case reaches this switch.
				default:
				}
			}
			Data.hasChanged();
			clear();
			main.validate();
		}
	}

	/* Pack book into a single delivery file. */
	class Packer implements ActionListener {

		ArrayList<Element> elist;

		Packer(ArrayList<Element> elements) {
			this.elist = elements;
		}

		/** Actions when JButton is pressed */
		public void actionPerformed(ActionEvent event) {
			File file = zip();
			list.setEnabled(file == null);
			if (file != null && Menus.Option.ZIP_FILE.getState()) {
				try {
					File copy = FileUtilities.copyFile(file, null, "zip");
					eBKBuilder.message.notify(copy.getName()+" is a copy of " + file.getName());
				} catch (IOException exception) {
					eBKBuilder.message.error("Failed to create a zip file from " + file.getName(), exception);
				}
			}
		}

		/** @return the title of the book, with spaces replaced by underscore if preferred. */
		private String getEPUBName(boolean replaceWithUnderscore) {
			// For example, a title "My Book" becomes "My_Book" when the option is on.
			String title = Data.getTitle();
			return replaceWithUnderscore ? title.replace(' ','_') : title;
		}

		/** @return where an ePUB file is stored */
		private String getEPUBPath() {
			// Reads the text field; setDestination keeps it equal to the chosen folder's path.
			return destinationPath.getText();
		}

		/** Create a Zip File with each element as an entry */
		File zip() {
			// Errors are counted as the difference from this baseline, so errors from earlier
			// actions do not count.
			int errorCount = eBKBuilder.message.getErrorCount();
			File zipFile;
			if (elist.isEmpty()) {
				eBKBuilder.message.error("No files to pack - packing aborted");
				return null;
			} else {
				// For example, a destination "/out" with title "My_Book" gives
				// "/out/My_Book.epub".
				zipFile = new File(getEPUBPath(), getEPUBName(Menus.Option.NO_SPACES_IN_FILE_NAME.getState()) + ".epub");
			}
			try {
				FileInputStream stream = null;
				byte[] buffer = new byte[ZIP_BUFFER_SIZE];
				ZipOutputStream zipStream = new ZipOutputStream(new FileOutputStream(zipFile));
				zipStream.setLevel(Deflater.DEFAULT_COMPRESSION);
				// java.util.zip requires a STORED entry's size, compressed size and CRC before
				// putNextEntry. Uncompressed files are therefore read twice: once for the CRC and
				// once for the data.
				CRC32 crc = new CRC32(); // to calculate crc for uncompressed entries
				for (Element element : elist) {
					File entry = element.sourceFile;
					stream = null;
					int bytesRead;
					String entryName = element.getPackageName();
					ZipEntry zipEntry = new ZipEntry(entryName);
					zipEntry.setMethod(element.compressed ? ZipEntry.DEFLATED : ZipEntry.STORED);
					if (!element.compressed) {
						// With no compression, both sizes equal the file length.
						zipEntry.setSize(entry.length());
						zipEntry.setCompressedSize(entry.length());
						crc.reset(); // calculate a CRC checksum on this entry
						stream = new FileInputStream(entry);
						while ((bytesRead = stream.read(buffer)) > 0) {
							crc.update(buffer, 0, bytesRead);
						}
						stream.close();
						zipEntry.setCrc(crc.getValue());
					}
					// DEFLATED entries get their sizes and CRC filled in by ZipOutputStream as
					// data is written.
					zipStream.putNextEntry(zipEntry);
					stream = new FileInputStream(entry);
					while ((bytesRead = stream.read(buffer)) > 0) {
						zipStream.write(buffer, 0, bytesRead);
					}
					zipStream.closeEntry();
					stream.close();
					// Only reached once the whole entry is written, so the report can list
					// unfinished entries as "failed".
					element.setPacked(true);
				}
				zipStream.close();
			} catch (FileNotFoundException exception) {
				eBKBuilder.message.error("Cannot create package - packing aborted", exception);
				return null;
			} catch (IOException exception) {
				eBKBuilder.message.error("Failed while creating package - packing aborted", exception);
				return null;
			}
			// Number of errors reported since packing started.
			errorCount = eBKBuilder.message.getErrorCount() - errorCount;
			boolean packed = errorCount == 0;
			eBKBuilder.message.notify(packed ? "Packing was successful" : "Packing failed", packed ?
					zipFile.getName() + " created" : "(" + eBKBuilder.message.getErrorCount() + " errors)");
			information.clear();
			if (packed) {
				information.addStringItem("PACKAGE NAME", zipFile.getName());
			}
			// Heading row for the contents list; its label is "FAILED" when packing had errors.
			information.addStringItem(packed ? "" : "FAILED", "PACKAGE CONTENTS");
			for (Element element : elist) {
				// Shows "deflated" or "stored" for packed entries and "failed" for the rest.
				if (element.isPacked()) {
					information.addStringItem(element.getStatus(), element.toString());
				} else {
					information.addStringItem("failed", element.toString());
				}
			}
			information.addFiller();
			information.validate();
			if (packed) {
				// Clears the selection so the information pane keeps the packing report.
				list.clearSelection();
				list.validate();				
			}
			return packed ? zipFile : null;
		}
	}

	/** Return string corresponding to file extension returned from split name */
	static String fileType(File file) {
		return FileUtilities.splitName(file)[1];
	}
	
	// ============================================================================================
	// 
	//  Build a package
	//
	// ============================================================================================

	/** Build a structure that will correspond to the eBook package. The structure exists on disk
	 *  in a tree with elements in the right places. */
	private boolean build() {
		// Starts from empty lists, so elements from earlier builds never mix with this one.
		clear();

		/* Check destination folder. */
		if (!destinationFolder.exists()) {
			eBKBuilder.message.error("Destination folder " + getDestinationPath() + " does not exist");
			return false;
		}
		// The build succeeds only if no errors are reported after this point.
		int errorCount = eBKBuilder.message.getErrorCount(); // errors so far.

		/* Add all eBook content files into contentFiles. */
		Object[] files = Content.getInstance().getContentFiles();
		for (int i=0; i<files.length; i++) {
			contentFiles.add((ContentFile) files[i]);
		}
		
		/* Copy files, check directories and error check. */
		for (ContentFile file: contentFiles) {
			// Invalid content files are skipped. They get no element, so writeNavMap and
			// writeSpine leave them out.
			if (!file.isInvalid()) {
				try {
					File copy = FileUtilities.copyFile(file.getFile(), destinationFolder.getPath() + File.separator + CONTENT_FILE_ZIP_FOLDER);
					Element element = new Element(copy, file.getID(), CONTENT, true, CONTENT_FILE_ZIP_FOLDER);
					// Links the content file to its package element. writeNavMap and writeSpine
					// use this link and check that the element belongs to this build.
					file.setBookElement(element);
					addElement(element);
					FileUtilities.intermediate(copy);
				} catch (IOException exception) {
					eBKBuilder.message.error("Failed to copy content file " + file.getFile().getName(), exception);
				}
			}
		}
		
		/* Copy stylesheets. */
		for (ContentFile.Stylesheet sheet: ContentFile.getAllStylesheets()) {
			// parts[0] from splitting the href on its last "/" becomes the subfolder, both under
			// content on disk and in the package path.
			String[] parts = FileUtilities.splitOnLast(sheet.getHref(), "/", false);
			try {
				File file = FileUtilities.copyFile(sheet.getFile(), destinationFolder.getPath() + File.separator + CONTENT_FILE_ZIP_FOLDER + File.separator + parts[0]);
				addElement(new Element(file, sheet.getID(), CSS, true, CONTENT_FILE_ZIP_FOLDER, parts[0]));
				FileUtilities.intermediate(file);
			} catch(IOException exception) {
				eBKBuilder.message.error("Failed to copy stylesheet " + sheet.getFile().getName(), exception);
			}
		}

		/* Copy images. */
		for (Image image: ContentFile.getImageList()) {
			boolean used = false; // the list keeps the images of removed files too
			// An image counts as used when any content file of this build refers to it.
			for (ContentFile file: contentFiles) used |= file.getImages().contains(image);
			if (!used) continue;
			String[] parts = FileUtilities.splitOnLast(image.getSrc(),"/",false);
			try {
				File file = FileUtilities.copyFile(image.getFile(), destinationFolder.getPath() + File.separator + CONTENT_FILE_ZIP_FOLDER  + File.separator + parts[0]);
				addElement(new Element(file, image.getID(), Image.IMAGE, true, CONTENT_FILE_ZIP_FOLDER, parts[0]));
				FileUtilities.intermediate(file);				
			} catch (IOException exception) {
				eBKBuilder.message.error("Failed to copy image " + image.getFile().getName(), exception);
			}
		}
		
		/* Copy font files. */
		if (fontsFolder != null) {
			if (fontsFolder.exists()) {
				// Every entry in the fonts folder is copied. Ids are made from the position, F0,
				// F1 and so on.
				File[] fonts = fontsFolder.listFiles();
				for (int i=0; i<fonts.length; i++) {
					try {
						File copy = FileUtilities.copyFile(fonts[i], destinationFolder.getPath() + File.separator +  FONTS_FOLDER);
						addElement(new Element(copy, "F" + Integer.toString(i), FONT, true, CONTENT_FILE_ZIP_FOLDER, FONTS_SUB_FOLDER));
						FileUtilities.intermediate(copy);
					} catch (IOException exception) {
						eBKBuilder.message.error("Failed to copy font file " + fonts[i].getName(), exception);
					}
				}
			} else {
				// A fonts folder that no longer exists is reported as an error, so the build
				// fails.
				eBKBuilder.message.error("Fonts folder " + getFontsFolderPath() + " does not exist");
			}
		}

		/* Create the toc.ncx file, xml. */
		try {
			// The NCX is written before the OPF, so it appears in the manifest and ncxElement has
			// the id the spine needs.
			File file = createNavigation(destinationFolder.getPath());
			if (file != null) {
				// The id "ncx" is what writeSpine puts in the spine's toc attribute.
				ncxElement = new Element(file, NCX, NAVIGATION, true, ""); // compressed.
				addElement(ncxElement);
				FileUtilities.intermediate(file);
			}
		} catch (IOException exception) {
			eBKBuilder.message.error("Failed to write NCX file", exception);
		}
		
		/* Create the .opf file, xml. */
		try {
			// When this runs, elements holds the content, stylesheets, images, fonts and NCX. The
			// OPF, mimetype and container files are added later, so the manifest does not list
			// them.
			File file = createOPFfile(destinationFolder.getPath());
			if (file != null) {
				// The OPF needs no id or media type, because it is never written as a manifest
				// item.
				opfElement = new Element(file, null, null, true, ""); // compressed, and path is ""
				addElement(opfElement);
				FileUtilities.intermediate(file);
			}
		} catch (IOException exception) {
			eBKBuilder.message.error("Failed to write OPF file", exception);
		}
		
		/* Create the mimetype file at the beginning of the package list. */
		try {
			File file = mimeTypeFile();
			if (file != null) {
				// Index 0 makes the mimetype the first zip entry, and false stores it
				// uncompressed, as the ePub container format expects.
				addElement(0, new Element(file, null, null, false, "")); // stored uncompressed, and path is ""
				FileUtilities.intermediate(file);
			}
		} catch (IOException exception) {
			eBKBuilder.message.error("Failed to write mimetype file", exception);
		}
		
		/* Create the container.xml file in META-INF, inserted at second position in package list. */
		try {
			String containerFolder = destinationFolder.getPath() + "/" + "META-INF";
			// containerFile reads opfElement's package path for the rootfile entry.
			File file = containerFile(containerFolder, opfElement);
			if (file != null) {
				// Index 1 puts META-INF/container.xml straight after the mimetype.
				addElement(1, new Element(file, null, null, true, "META-INF")); // container file can be compressed.
				FileUtilities.intermediate(file);
				FileUtilities.intermediate(file.getParentFile());
			}
		} catch (IOException exception) {
			eBKBuilder.message.error("Failed to write container file", exception);
		}
		
		/* Check for errors. */
		errorCount = eBKBuilder.message.getErrorCount() - errorCount;
		eBKBuilder.message.notify(errorCount == 0 ? "Build was successful" : "Build failed - " + errorCount + " error"+ (errorCount == 1 ? "" : "s"));
		return errorCount == 0;
	}
	
	/** Add element at position indexed in the elements list. */
	private void addElement(int index, Element element) {
		elements.add(index, element);
		listModel.add(index, element.getPackageName());
	}

	/** Add element at end of elements list. */
	private void addElement(Element element) {
		// Appends to both lists so the new row and element share an index.
		elements.add(element);
		listModel.addElement(element.getPackageName());
	}

	/** Create and return the mimetype file. */
	private File mimeTypeFile() throws IOException {
		File mimetype = new File(destinationFolder, "mimetype");
		FileOutputStream stream = new FileOutputStream(mimetype);
		stream.write("application/epub+zip".getBytes());
		stream.close();
		return mimetype;
	}

	/** Create and return the container.xml file. */
	private File containerFile(String containerFolder, Element opfElement) throws IOException {
		try {
			// The result of mkdir is not checked, so an existing META-INF folder is simply reused.
			new File(containerFolder).mkdir();
			XMLWriter xmlWriter = new XMLWriter(new File(containerFolder, "container.xml"));
			xmlWriter.writeXML(XMLWriter.begin(CONTAINER) + XMLWriter.attribute("xmlns", "urn:oasis:names:tc:opendocument:xmlns:container")
					+ XMLWriter.attribute("version", "1.0") + XMLWriter.end(false));
			xmlWriter.increaseIndent();
			xmlWriter.writeXML(XMLWriter.tag(ROOTFILES));
			xmlWriter.increaseIndent();
			xmlWriter.writeXML(XMLWriter.begin("rootfile") + XMLWriter.attribute("full-path", opfElement.getPackageName()) 
					+ XMLWriter.attribute("media-type", "application/oebps-package+xml") + XMLWriter.end(true));
			xmlWriter.decreaseIndent();
			xmlWriter.writeXML(XMLWriter.end(ROOTFILES));
			xmlWriter.decreaseIndent();
			xmlWriter.writeXML(XMLWriter.end(CONTAINER));
			xmlWriter.close();
			return xmlWriter.getFile();
		} catch (IOException exception) {
			eBKBuilder.message.error("Failed to write container file", exception);				
			return null;
		}
	}
	
	/** The toc.ncx or navigation file. */
	private File createNavigation(String location) throws IOException {
		try {
			XMLWriter xmlWriter = new XMLWriter(new File(location, NCX_ENTRY));
			xmlWriter.writeXML("<!DOCTYPE ncx PUBLIC \"-//NISO//DTD ncx 2005-1//EN\" \"http://www.daisy.org/z3986/2005/ncx-2005-1.dtd\">");
			xmlWriter.writeXML(XMLWriter.begin(NCX) + XMLWriter.attribute("xmlns", "http://www.daisy.org/z3986/2005/ncx/")
					+ XMLWriter.attribute("version", "2005-1") + XMLWriter.end(false));
			xmlWriter.increaseIndent();
			xmlWriter.writeXML(XMLWriter.tag("head"));
			xmlWriter.increaseIndent();
				writeMeta(xmlWriter, "dtb:uid", DEFAULT_OPF_UNIQUE_IDENTIFIER);
				writeMeta(xmlWriter, "dtb:depth", "1");
				writeMeta(xmlWriter, "dtb:totalPageCount", "0");
				writeMeta(xmlWriter, "dtb:maxPageCount", "0");
				writeMeta(xmlWriter, "generator", eBKBuilder.getVersion());
			xmlWriter.decreaseIndent();
			xmlWriter.writeXML(XMLWriter.end("head"));
			writeText(xmlWriter, "docTitle", Data.getTitle());
			// The first creator in the list is used as the NCX author, so at least one creator is
			// expected.
			writeText(xmlWriter, "docAuthor", ((DataLists.Entity) Data.getLists().getCreators().getItemAt(0)).getName());
			writeNavMap(xmlWriter);
			xmlWriter.decreaseIndent();
			xmlWriter.writeXML(XMLWriter.end(NCX));
			xmlWriter.close();
			return xmlWriter.getFile();
		} catch (IOException exception) {
			eBKBuilder.message.error("Failed to write NCX file", exception);
			return null;
		}
	}

	/**
	 * navPoints are numbered from 1 in contentFiles order. i only counts files that are written,
	 * so for files A, B (not built) and C, C gets id "n2" and playOrder 2.
	 */
	private void writeNavMap(XMLWriter xmlWriter) throws IOException {
		xmlWriter.writeXML(XMLWriter.tag("navMap"));
		xmlWriter.increaseIndent();
		int i = 1;
		for (ContentFile file: contentFiles) {
			// A content file whose element is not in this build's list is left out.
			if (!elements.contains(file.getBookElement())) continue; // not copied in this build
			xmlWriter.writeXML(XMLWriter.begin("navPoint") + XMLWriter.attribute("id","n" + i) + XMLWriter.attribute("playOrder",Integer.toString(i)) + XMLWriter.end(false));
			xmlWriter.increaseIndent();
			writeText(xmlWriter, "navLabel", file.getTitle());
			xmlWriter.writeXML(XMLWriter.begin("content") + 
					XMLWriter.attribute("src",file.getBookElement().getPackageName()) + 
					XMLWriter.end(true));
			xmlWriter.decreaseIndent();
			xmlWriter.writeXML(XMLWriter.end("navPoint"));
			i++;
		}
		xmlWriter.decreaseIndent();
		xmlWriter.writeXML(XMLWriter.end("navMap"));
	}
	
	/**
	 * Writes a self-closing meta element with name and content attributes.
	 */
	private void writeMeta(XMLWriter xmlWriter, String name, String content) throws IOException {
		xmlWriter.writeXML(XMLWriter.begin("meta") + XMLWriter.attribute("name",name) + XMLWriter.attribute("content",content) + XMLWriter.end(true));		
	}
	
	/**
	 * Wraps the string as <tag><text>string</text></tag>, as the NCX docTitle, docAuthor and
	 * navLabel require.
	 */
	private void writeText(XMLWriter xmlWriter, String tag, String string) throws IOException {
		xmlWriter.writeXML(XMLWriter.tag(tag));
		xmlWriter.increaseIndent();
		xmlWriter.writeXML(XMLWriter.tag("text") + string + XMLWriter.end("text"));
		xmlWriter.decreaseIndent();
		xmlWriter.writeXML(XMLWriter.end(tag));			
	}
	
	/** The .opf file created. */
	private File createOPFfile(String location) throws IOException {
		try {
			XMLWriter xmlWriter = new XMLWriter(new File(location, OPF_ENTRY));
			xmlWriter.writeXML(XMLWriter.begin("package") + XMLWriter.attribute("xmlns","http://www.idpf.org/2007/opf") + 
					XMLWriter.attribute("unique-identifier", DEFAULT_OPF_UNIQUE_IDENTIFIER) + 
					XMLWriter.attribute("version", "2.0") + XMLWriter.end(false));
			writeMetaData(xmlWriter); // top level creates metadata, manifest and spine
			writeManifest(xmlWriter);
			writeSpine(xmlWriter, ncxElement);
			xmlWriter.writeXML(XMLWriter.end("package"));
			xmlWriter.close();
			return xmlWriter.getFile();
			} catch (IOException exception) {
				eBKBuilder.message.error("Failed to write OPF file", exception);
				return null;
			}
	}
	
	/**
	 * Writes Dublin Core metadata. Elements whose content is null or empty are skipped by
	 * writeDublinCoreMeta.
	 */
	private void writeMetaData(XMLWriter xmlWriter) throws IOException {
		xmlWriter.increaseIndent();
		xmlWriter.writeXML(XMLWriter.begin(METADATA) + XMLWriter.attribute("xmlns:dc","http://purl.org/dc/elements/1.1/") + 
				XMLWriter.attribute("xmlns:dcterms","http://purl.org/dc/terms/") + 
				XMLWriter.attribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance") + 
				XMLWriter.attribute("xmlns:opf","http://www.idpf.org/2007/opf") + XMLWriter.end(false));
		xmlWriter.increaseIndent();
		writeDublinCoreMeta(xmlWriter, "identifier", "id", DEFAULT_OPF_UNIQUE_IDENTIFIER, "opf:scheme", Data.getIDScheme(), Data.getIdentifier());
		writeDublinCoreMeta(xmlWriter, "title", null, null, null, null, Data.getTitle());
		writeDublinCoreMeta(xmlWriter, "publisher", null, null, null, null, Data.getPublisher());
		writeDublinCoreMeta(xmlWriter, "rights", null, null, null, null, Data.getRights(" &#x00A9; "));
		writeDublinCoreMeta(xmlWriter, "description", null, null, null, null, Data.getDescription());
		writeDublinCoreMeta(xmlWriter, "source", null, null, null, null, Data.getSource());
		String event = Data.getEvent();
		// An empty event is treated as none, so the date element then has no opf:event attribute.
		if (event == null || event.equals("")) event = null;
		writeDublinCoreMeta(xmlWriter, "date", event == null ? null : "opf:event", event, null, null, Data.today());
		// Counts creators whose role is author, to check that at least one exists.
		int authors = 0; // check total number of authors
		Object[] creators = Data.getLists().getCreators().toArray();
		for (int i=0; i<creators.length; i++) {
			DataLists.Entity creator = (DataLists.Entity) creators[i];
			Role role = creator.getRole();
			if (role.isAuthor()) 
				authors++;
			writeDublinCoreMeta(xmlWriter, "creator", "opf:role", role.getAbbreviation(), 
					"opf:file-as", creator.getIndexEntry(), creator.getName());
		}
		// With no author role among the creators, the first creator is written again with role
		// "aut" and a warning is given. This step needs at least one creator.
		if (authors == 0) {
			DataLists.Entity creator = (DataLists.Entity) creators[0];
			writeDublinCoreMeta(xmlWriter, "creator", "opf:role", "aut", "opf:file-as", creator.getIndexEntry(), creator.getName());
			eBKBuilder.message.warning("No creator has been designated as Author - " + creator.getName() + " has been used");
		}
		Object[] contributors = Data.getLists().getContributors().toArray();
		for (int i=0; i<contributors.length; i++) {
			DataLists.Entity contributor = (DataLists.Entity) contributors[i];
			writeDublinCoreMeta(xmlWriter, "contributor", "opf:role", contributor.getRole().getAbbreviation(), 
					"opf:file-as", contributor.getIndexEntry(), contributor.getName());
		}
		Object[] subjects = Data.getLists().getSubjects().toArray();
		for (int i=0; i<subjects.length; i++) {
			writeDublinCoreMeta(xmlWriter, "subject", null, null, null, null, (String) subjects[i]);
		}
		// The language is marked with the RFC 3066 type from the dcterms namespace.
		writeDublinCoreMeta(xmlWriter, "language", "xsi:type", "dcterms:RFC3066", null, null, Data.getLanguage());
		writeDublinCoreMeta(xmlWriter, "type", null, null, null, null, "Text");
		xmlWriter.decreaseIndent();
		xmlWriter.writeXML(XMLWriter.end(METADATA));
		xmlWriter.decreaseIndent();
	}

	/**
	 * Writes <dc:element> with up to two attributes around the content, or nothing when the
	 * content is null or empty. Callers pass null for attribute pairs they do not use.
	 */
	private void writeDublinCoreMeta(XMLWriter xmlWriter, String element, String attName1, String attValue1, 
			String attName2, String attValue2, String content) throws IOException	{
		if (content != null && !content.equals("")) {
			xmlWriter.writeXML(XMLWriter.begin(DUBLIN_CORE + element) + 
					XMLWriter.attribute(attName1, attValue1) + 
					XMLWriter.attribute(attName2, attValue2) +
					XMLWriter.end(false) + 
					content + 
					XMLWriter.end(DUBLIN_CORE + element));
		}
	}

	/**
	 * Writes one item per element present when the OPF is written.
	 */
	private void writeManifest(XMLWriter xmlWriter) throws IOException {
		xmlWriter.increaseIndent();
		xmlWriter.writeXML(XMLWriter.tag(MANIFEST));
		xmlWriter.increaseIndent();
		for (Element element: elements) {
			writeItem(xmlWriter, element);
		}
		xmlWriter.decreaseIndent();
		xmlWriter.writeXML(XMLWriter.end(MANIFEST));
		xmlWriter.decreaseIndent();
	}

	/**
	 * Refers to the NCX by id through the toc attribute. The itemrefs follow contentFiles order,
	 * keeping only elements in this build.
	 */
	private void writeSpine(XMLWriter xmlWriter, Element ncxElement) throws IOException {
		xmlWriter.increaseIndent();
		xmlWriter.writeXML(XMLWriter.begin(SPINE) + XMLWriter.attribute(TABLE_OF_CONTENTS, ncxElement != null ? ncxElement.getID() : null) + XMLWriter.end(false));
		xmlWriter.increaseIndent();
		for (ContentFile file: contentFiles) {
			if (!elements.contains(file.getBookElement())) continue; // not copied in this build
			writeItemref(xmlWriter, file.getBookElement());
		}
		xmlWriter.decreaseIndent();
		xmlWriter.writeXML(XMLWriter.end(SPINE));
		xmlWriter.decreaseIndent();
	}

	/**
	 * The manifest item's href is the element's path inside the package.
	 */
	private void writeItem(XMLWriter xmlWriter, Element element) throws IOException {
		xmlWriter.writeXML(XMLWriter.begin("item") + 
				XMLWriter.attribute("id", element.getID()) + 
				XMLWriter.attribute("href", element.getPackageName()) + 
				XMLWriter.attribute("media-type", element.getMediaType()) +
				XMLWriter.end(true));
	}

	/**
	 * Every content file is marked linear, part of the main reading order.
	 */
	private void writeItemref(XMLWriter xmlWriter, Element element) throws IOException{
		xmlWriter.writeXML(XMLWriter.begin("itemref") + 
				XMLWriter.attribute("idref", element.getID()) + 
				XMLWriter.attribute("linear","yes") +
				XMLWriter.end(true));
	}

	/** @return the list of eBook elements created. */
	JComponent getPackageList() {
		JTextArea textArea = new JTextArea();
		if (destinationFolder != null) {
			String folder = destinationFolder.getPath();
			textArea.append(folder + "\n");
			for (Element element: elements) {
				textArea.append(element.getPackageName() + " " + element.getStatus() + "\n");
			}
		} else {
			textArea.append("Package is empty.");
		}
		return textArea;
	}
}
