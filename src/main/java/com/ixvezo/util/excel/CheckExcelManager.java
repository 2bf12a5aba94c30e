/*
 * Reads Excel workbooks through Apache POI, checks that each sheet follows a fixed header layout,
 * and turns each sheet into CSV plus generated C# and Java source. The header layout is
 * description in row 0, type in row 1, field name in row 2, generation property in row 3, and data
 * from row 4. Loading first normalizes the POI sheet, which deletes blank rows, forces the comment
 * column's property and may insert a property row. It then writes the workbook back to its own
 * file if the shared changed flag was set, and wraps the result in book, sheet, row and cell views
 * that carry per-column field definitions. Loaded books are cached by file name in the shared
 * singleton. Registered checkers and the code and CSV generators all read that cache, so files
 * must be loaded before Check or GenerateCodeForAllLoadedExcels is called. A stop flag set by
 * stopRunning makes loading, saving and checking return early until the next batch entry point
 * clears it.
 */
package com.ixvezo.util.excel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.poi.POIXMLException;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.OLE2NotOfficeXmlFileException;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.apache.poi.ss.formula.eval.NotImplementedException;
import org.apache.poi.ss.formula.eval.NotImplementedFunctionException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.ixvezo.util.excel.ICheckResult.MSG_LEVEL;
import com.ixvezo.util.excel.IFieldDefinition.FieldType;
import com.ixvezo.util.excel.IFieldProperty.GenerationWay;

/**
 * Holds all load, check and generation state in one singleton reached through getInstance.
 * normalizeSheet reports changes through that static instance, not through the caller.
 */
public class CheckExcelManager
{
	/**
	 * Sheet column 1 is treated as a free-text comment column. normalizeSheet forces its
	 * generation property to "None", and GenCSVRec writes it as an empty CSV field.
	 */
	private static final int CommentColumn = 1;
	/**
	 * Appended to a table class name to form the helper class name written by GenJavaHelperClass,
	 * so "Item" becomes "ItemConfig".
	 */
	private static final String JavaHelperClassPostfix = "Config";
	/**
	 * Suffix added to the field and getter names of in-sheet enum columns. A column named "color"
	 * becomes the field "colorField" and the getter "getColorField".
	 */
	private static final String EnumFieldPostfix = "Field";
	/**
	 * Index of the header row that holds field types. Its cell count fixes how many columns a
	 * sheet defines.
	 */
	private static final int TYPE_DEF_ROW_NUM = 1;

	/**
	 * Cache of loaded books keyed by the bare file name, extension included. Load(File) returns
	 * the cached book for any later file with the same name, so a book is only read again after
	 * clearLoadedExcels.
	 */
	private HashMap<String, IBook> bookmapping = new HashMap<String, IBook>();
	// bookSheetName, <fieldName, fieldValues>
	private HashMap<String, HashMap<String, HashSet<String>>> fieldValueCaches = new HashMap<String, HashMap<String, HashSet<String>>>();
	/**
	 * Checkers run by Check in registration order. Null checkers are never added.
	 */
	private LinkedList<IDataChecker> checkers = new LinkedList<IDataChecker>();
	/**
	 * Set to true by normalizeSheet when it edits a sheet, and reset by LoadExcel before each book
	 * is built. saveWorkbook reads it to decide whether to overwrite the source file.
	 */
	private boolean changed;

	/**
	 * Cooperative cancel flag. It is raised by stopRunning and cleared at the start of
	 * Load(Enumeration), the public LoadDir and GenCSV(String, Enumeration).
	 */
	private boolean stopRunning;
	/**
	 * The singleton is created during class initialization, so the templates are read as soon as
	 * the class is first used.
	 */
	private static CheckExcelManager checkExcelManager = new CheckExcelManager();

	/**
	 * Each constant supplies its own file-name filter through a constant-specific body. LoadDir
	 * and GenCSVDir pass it to File.listFiles, and Load(File) uses the Xls filter to decide which
	 * POI format to try first.
	 */
	public enum ExcelFileType
	{
		AllExcel
				{
					@Override
					public FilenameFilter getFilter()
					{
						return new ExcelFileFilter();
					}
				},
		Xls
				{
					@Override
					public FilenameFilter getFilter()
					{
						return new XLSFileFilter();
					}
				},
		Xlsx
				{
					@Override
					public FilenameFilter getFilter()
					{
						return new XLSXFileFilter();
					}
				};

		/**
		 * Returns a fresh filter instance on every call.
		 */
		public abstract FilenameFilter getFilter();
	}

	/**
	 * Template text for the generated Java helper class. It is null if the template file could not
	 * be read.
	 */
	String templateCfgHelper;
	/**
	 * Template text for the generated Java config class. It is null if the template file could not
	 * be read.
	 */
	String templateCfgClass;

	/**
	 * Package-private so other code is expected to go through getInstance. The templates are
	 * loaded at construction.
	 */
	CheckExcelManager()
	{
		ReloadAllTemplates();
	}

	/**
	 * Re-reads both templates from disk so that edits take effect without restarting. It replaces
	 * the fields even when a read fails and yields null.
	 */
	public void ReloadAllTemplates()
	{
		templateCfgHelper = ReadTemplateFile("templateCfgHelper.txt");
		templateCfgClass = ReadTemplateFile("templateCfgClass.txt");
	}

	/**
	 * Reads a template from the directory the class loader resolves for the empty resource name,
	 * which is the class-path root when that root is a directory. Any IOException, including a
	 * missing file, is printed and gives null.
	 */
	String ReadTemplateFile(String fname)
	{
		String result = null;
		try
		{
			// getResource("") names a directory, and new File joins the template name onto its
			// path.
			URL cur = CheckExcelManager.class.getClassLoader().getResource("");
			File templateFile = new File(cur.getFile(), fname);
			FileInputStream in = new FileInputStream(templateFile);
			byte[] buf = new byte[1024];
			// The bytes are decoded once at the end, so a character split across two reads is kept.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int readCount = 0;
			// read returns -1 at end of stream and 0 only for an empty buffer, so the loop ends at
			// end of file.
			while ((readCount = in.read(buf)) > 0)
			{
				bytes.write(buf, 0, readCount);
			}
			// toString decodes with the platform default charset, so template bytes must be in
			// that encoding.
			result = bytes.toString();
			in.close();
			return result;
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Only sets the flag. Work already inside POI parsing or a single checker finishes first.
	 */
	public void stopRunning()
	{
		stopRunning = true;
	}

	public static CheckExcelManager getInstance()
	{
		return checkExcelManager;
	}

	/**
	 * Read-only view of the loaded books handed to each checker. It holds the map it was given, so
	 * a later clearLoadedExcels, which swaps in a new map, does not affect an existing context.
	 */
	class ExcelCheckerContext implements IExcelContex
	{
		private HashMap<String, IBook> bookhash;
		/**
		 * Built lazily on the first indexed access and then kept. Books added to the map
		 * afterwards do not appear in it, although getBookCounts still reads the live map size.
		 */
		private IBook[] books = null;

		/**
		 * Copies the map values into an array in HashMap iteration order. Index positions
		 * therefore carry no meaning beyond being stable for this context.
		 */
		IBook[] getBooks()
		{
			if (books == null)
			{
				int i = 0;
				books = new IBook[bookhash.size()];
				for (Map.Entry<String, IBook> entry : bookhash.entrySet())
				{
					books[i] = entry.getValue();
					i++;
				}
			}
			return books;
		}

		ExcelCheckerContext(HashMap<String, IBook> bookmapping)
		{
			this.bookhash = bookmapping;
		}

		@Override
		public int getBookCounts()
		{
			return bookhash.size();
		}

		/**
		 * The index is into the cached array. Values outside 0 to length-1 throw
		 * ArrayIndexOutOfBoundsException.
		 */
		@Override
		public IBook getBook(int index)
		{
			return this.getBooks()[index];
		}

		/**
		 * The key is the bare file name with extension, the same key Load(File) uses.
		 */
		@Override
		public IBook getBook(String excelFn)
		{
			return bookhash.get(excelFn);
		}

		/**
		 * Delegates to the singleton, so lookups share the manager's value cache rather than
		 * anything held by this context.
		 */
		@Override
		public boolean checkExists(String bookName, String sheetName, String fieldName, String fieldValue)
		{
			return CheckExcelManager.getInstance().checkExists(bookName, sheetName, fieldName, fieldValue);
		}

	}

	/**
	 * When set, output folders, the C# namespace and the C# config path use the name of the book's
	 * parent directory instead of the book file name without extension.
	 */
	private boolean isDirNamed;

	public void SetDirNamed(boolean isDirNamed)
	{
		this.isDirNamed = isDirNamed;
	}

	/**
	 * Wraps the generation-way parse of a row-3 property cell. The text may be null when the cell
	 * is empty.
	 */
	class FieldPro implements IFieldProperty
	{
		GenerationWay gway;

		public FieldPro(String prostr)
		{
			gway = GenerationWay.parse(prostr);
		}

		@Override
		public GenerationWay getGenWay()
		{
			return gway;
		}
	}

	/**
	 * Message text reported to users. It describes EnumValueRegex in words.
	 */
	private static final String ValidEnumValueDesc = "start with alphabet,after alphabets or numbers or underline";
	/**
	 * Requires a leading ASCII letter followed by any mix of letters, digits and underscores. For
	 * example "hp_2" matches, and "2hp" and "hp-2" do not.
	 */
	private static final String EnumValueRegex = "[a-zA-Z]([a-zA-Z_]|\\d)*";
	private static final Pattern EnumValueRegexPat = Pattern.compile(EnumValueRegex);

	/**
	 * Uses matches, so the whole value must fit the pattern, not only a prefix.
	 */
	private static boolean isValidEnumVal(String enumval)
	{
		Matcher m = EnumValueRegexPat.matcher(enumval);
		return m.matches();
	}

	/**
	 * Describes one sheet column, built from its header cells. Enum columns also carry the
	 * distinct values found in their data rows.
	 */
	class FieldDef implements IFieldDefinition
	{
		private String desc;
		private String name;
		private FieldType ftype;
		private IFieldProperty pro;
		private int index;
		/**
		 * Stays -1 for ENUM columns and for columns 0 and 1. Other columns get a running index
		 * assigned by TableDef.
		 */
		private int jsonIdx = -1;
		private String norName = null;
		/**
		 * Insertion-ordered, so the generated enum constants follow the sheet's row order.
		 */
		private LinkedHashSet<String> enumList = new LinkedHashSet<String>();
		/**
		 * C# type name pulled from the type text of an exotic enum column. It stays null for every
		 * other type.
		 */
		private String cstype;
		private String javatype;

		@Override
		public String getRefEnumCS()
		{
			return cstype;
		}

		@Override
		public String getRefEnumJAVA()
		{
			return javatype;
		}

		/**
		 * A null list leaves the empty default in place, so getEnum never returns null.
		 */
		void setEnumList(LinkedHashSet<String> elist)
		{
			if (elist != null)
			{
				this.enumList = elist;
			}
		}

		/**
		 * The type string decides both the field type and, for exotic enums, the external C# and
		 * Java type names taken from that same string.
		 */
		FieldDef(String desc, String tystr, String name, String prostr, int index, int jsonIndex)
		{
			this.desc = desc;
			this.name = name;
			this.index = index;
			ftype = FieldType.parse(tystr);

			if (ftype == FieldType.ExoticEnum)
			{
				cstype = FieldType.FindExoticType(tystr, FieldType.CSharpTypeIndicator);
				javatype = FieldType.FindExoticType(tystr, FieldType.JavaTypeIndicator);
			}
			// ENUM columns keep jsonIdx at -1, marking them as having no position in the generated
			// output order.
			if (ftype != FieldType.ENUM)
			{
				jsonIdx = jsonIndex;
			}
			pro = new FieldPro(prostr);
		}

		@Override
		public String getDesc()
		{

			return desc;
		}

		@Override
		public FieldType getFieldType()
		{
			return ftype;
		}

		@Override
		public String getName()
		{
			return name;
		}

		@Override
		public IFieldProperty getProperty()
		{
			return pro;
		}

		/**
		 * Upper-cases only an ASCII lowercase first letter by subtracting 32 from its code, so
		 * "hp" becomes "Hp" and "Hp" or "_x" stay unchanged. The result is cached after the first
		 * call. A null or empty name returns null.
		 */
		@Override
		public String getNormalizedName()
		{
			if (name != null && name.length() > 0 && norName == null)
			{
				char[] cs = name.toCharArray();
				char test = cs[0];
				if ('a' <= test && test <= 'z')
				{
					cs[0] -= 32;
				}
				norName = String.valueOf(cs);
			}
			return norName;
		}

		@Override
		public int getIndex()
		{
			return index;
		}

		@Override
		public int getJsonIndex()
		{
			return jsonIdx;
		}

		@Override
		public Iterable<String> getEnum()
		{
			return enumList;
		}

	}

	/**
	 * Turns a POI cell into text, or null for a missing, blank or error cell. cellXLSX is the same
	 * cell seen as an XLSX cell and is non-null only for .xlsx books. Any exception is reported in
	 * errResult and still yields whatever value was set before it.
	 */
	static private String getValue(Cell cell, final LinkedList<ICheckResult> errResult, XSSFCell cellXLSX)
	{
		if (cell == null)
		{
			return null;
		}

		// Formulas are reported by their cached result type, so the text is the last value Excel
		// stored and nothing is recalculated here.
		int currentType = cell.getCellType();
		String value = null;

		try
		{

			if (currentType == Cell.CELL_TYPE_FORMULA)
			{
				currentType = cell.getCachedFormulaResultType();
			}

			if (currentType == Cell.CELL_TYPE_NUMERIC)
			{
				// For .xlsx the raw text stored in the file is used as-is, which keeps the exact
				// digits written there.
				if (cellXLSX != null)
				{
					value = cellXLSX.getRawValue();
				} else
				{
					// For .xls books the number is turned into the text Excel shows for it, so 3
					// gives "3", and the cell itself is not changed either.
					value = NumberToTextConverter.toText(cell.getNumericCellValue());
				}

			} else if (currentType == Cell.CELL_TYPE_BOOLEAN)
			{
				value = String.valueOf(cell.getBooleanCellValue());
			} else if (currentType == Cell.CELL_TYPE_STRING)
			{
				value = cell.getStringCellValue();
			}

		} catch (Exception e)
		{
			// Records the cell, its type and its 0-based position first, then the exception
			// detail.
			errResult.add(SimpleResult.ERROR("exception in evaluating cell:" + cell + ";type=" + cell.getCellType() + ",("
					+ cell.getRowIndex() + "," + cell.getColumnIndex() + ")"));
			errResult.addAll(SimpleResult.CreateFromException(MSG_LEVEL.ERROR, e));
			// A NotImplementedException may wrap the function exception. Unwrapping it lets the
			// next check report the missing function's name.
			if (e instanceof NotImplementedException)
			{
				NotImplementedException ne = (NotImplementedException) e;
				if (ne.getCause() != null)
				{
					e = (Exception) ne.getCause();
				}
			}
			if (e instanceof NotImplementedFunctionException)
			{
				NotImplementedFunctionException nie = (NotImplementedFunctionException) e;
				errResult.add(SimpleResult.ERROR("Not Implemented Function:" + nie.getFunctionName()));
			}
		}
		return value;
	}

	/**
	 * Returns the cached book when one with the same file name is loaded, or null when stopRunning
	 * was requested. Read failures that POI raises as IOException propagate to the caller.
	 */
	IBook Load(File excelFile, LinkedList<ICheckResult> errResult)
			throws IOException
	{
		if (stopRunning)
		{
			return null;
		}
		// Cache lookup happens before the file is opened, so a second file with the same name is
		// never read.
		IBook book = bookmapping.get(excelFile.getName());
		if (book != null)
		{
			return book;
		}
		InputStream is = new FileInputStream(excelFile);
		try
		{
			Workbook workbook = null;
			XSSFWorkbook refBook = null;

			// The extension picks which format is tried first. A mismatch between name and content
			// falls through to the other format, read from a new stream because the failed attempt
			// has used up the first one.
			if (ExcelFileType.Xls.getFilter().accept(null, excelFile.getName()))
			{
				// HSSF throws OfficeXmlFileException when the bytes are really an .xlsx package
				// despite the extension.
				try
				{
					workbook = new HSSFWorkbook(is);
				} catch (OfficeXmlFileException e)
				{
					is.close();
					is = new FileInputStream(excelFile);
					// refBook is the same object as workbook. It is kept separately so the
					// XSSF-only raw values and cell references can be reached.
					refBook = new XSSFWorkbook(is);
					workbook = refBook;
				}
			} else
			{
				try
				{
					refBook = new XSSFWorkbook(is);
					workbook = refBook;
				} catch (POIXMLException | OLE2NotOfficeXmlFileException e)
				{
					is.close();
					is = new FileInputStream(excelFile);
					workbook = new HSSFWorkbook(is);
				}
			}

			// The stream is closed before the book is wrapped, because POI has already read the
			// whole workbook into memory.
			is.close();
			// LoadExcel may also save the workbook back to the same file when normalization
			// changed it.
			book = LoadExcel(excelFile, workbook, errResult, refBook);
			// A failed build returns null and is not cached, so a later Load tries that file
			// again.
			if (book != null)
			{
				bookmapping.put(excelFile.getName(), book);
			}
			return book;
		} finally
		{
			is.close();
		}
	}

	/**
	 * Builds the book view, saves the workbook if normalization changed it, and closes the
	 * workbook. Any exception while building is reported and gives null without saving.
	 */
	IBook LoadExcel(File excelFile, Workbook workbook, LinkedList<ICheckResult> errResult, XSSFWorkbook refBook)
			throws IOException
	{
		IBook result = null;
		// The flag belongs to the shared instance and is set again by normalizeSheet while the
		// sheets are wrapped, so it must be cleared here first.
		changed = false;
		try
		{
			// Wrapping each sheet runs normalizeSheet, which edits the POI workbook in memory.
			result = new XLSBook(workbook, excelFile, errResult, refBook);

		} catch (Exception e)
		{
			errResult.addAll(SimpleResult.CreateFromException(MSG_LEVEL.ERROR, e));
			e.printStackTrace();
			return null;
		}

		// Saving happens after every sheet is wrapped, so all normalizations of the book land in
		// one write.
		saveWorkbook(excelFile, workbook, errResult);

		errResult.add(SimpleResult.INFO("Load book[" + result.getName() + "] success"));
		workbook.close();
		return result;
	}

	/**
	 * Overwrites the source Excel file with the in-memory workbook, but only when a change was
	 * flagged and no stop was requested. A write failure is reported, not thrown.
	 */
	private void saveWorkbook(File excelFile, Workbook workbook, LinkedList<ICheckResult> result)
	{
		if (stopRunning)
		{
			return;
		}
		if (changed)
		{
			// FileOutputStream truncates the file before writing, so the original content is gone
			// even if write fails partway.
			try (FileOutputStream os = new FileOutputStream(excelFile))
			{
				workbook.write(os);
				result.add(SimpleResult.INFO("book[" + excelFile.getAbsolutePath() + "] is saved"));
			} catch (IOException e)
			{
				result.addAll(SimpleResult.CreateFromException(MSG_LEVEL.ERROR, e));
			}
		}
	}

	/**
	 * Book view built from a POI workbook. Sheets stay in workbook order and are also indexed by
	 * sheet name.
	 */
	class XLSBook implements IBook
	{
		String fullName;
		String shortName;
		ISheet[] sheets;
		HashMap<String, ISheet> mapping;
		File excelFile;

		/**
		 * Throws when any sheet lacks the required header rows. That aborts the whole book, and
		 * LoadExcel turns it into a null result.
		 */
		XLSBook(final Workbook workbook, File excelFile, LinkedList<ICheckResult> errResult, XSSFWorkbook refBook)
				throws InvalidArgumentException
		{
			fullName = excelFile.getAbsolutePath();
			shortName = excelFile.getName();
			// Strips from the last dot, so "items.v2.xlsx" gives "items.v2". A name with no dot
			// makes substring throw.
			shortName = shortName.substring(0, shortName.lastIndexOf("."));
			this.excelFile = excelFile;
			// Slots stay null for sheets POI returns as null. getSheet(int) can therefore return
			// null inside the range.
			sheets = new ISheet[workbook.getNumberOfSheets()];
			mapping = new HashMap<String, ISheet>(workbook.getNumberOfSheets());
			for (int numSheet = 0; numSheet < workbook.getNumberOfSheets(); numSheet++)
			{
				Sheet sheet = workbook.getSheetAt(numSheet);
				if (sheet == null)
				{
					continue;
				}
				XSSFSheet refSheet = null;
				// For .xlsx books the XSSF sheet at the same index is the very same sheet, giving
				// access to XSSF-only data.
				if (refBook != null)
				{
					refSheet = refBook.getSheetAt(numSheet);
				}
				// A later sheet with a duplicate name replaces the earlier one in the name map,
				// while both stay in the array.
				XLSSheet isheet = new XLSSheet(sheet, this, errResult, refSheet);
				sheets[numSheet] = isheet;
				mapping.put(isheet.getName(), isheet);
			}
		}

		@Override
		public String getName()
		{
			return fullName;
		}

		@Override
		public int getSheetCount()
		{
			return sheets.length;
		}

		@Override
		public ISheet getSheet(int index)
		{
			return index < sheets.length ? sheets[index] : null;
		}

		@Override
		public ISheet getSheet(String sheetName)
		{
			return mapping.get(sheetName);
		}

		@Override
		public String getShortName()
		{
			return shortName;
		}

		@Override
		public File getRawFile()
		{
			return excelFile;
		}

	}

	/**
	 * Sheet view whose rows array matches sheet row numbers after normalization. Each row is cut
	 * to the number of defined columns.
	 */
	class XLSSheet implements ISheet
	{
		String name;
		IRow[] rows;
		int columnCount;
		/**
		 * Stays null when building the table definition fails. The error is recorded instead of
		 * thrown.
		 */
		ITableDefinition def = null;
		IBook book;

		/**
		 * Normalization runs first, so header checks and row copies see the sheet after blank rows
		 * are removed and a property row may have been inserted.
		 */
		XLSSheet(final Sheet sheet, IBook xlsBook, LinkedList<ICheckResult> errResult, XSSFSheet refSheet)
				throws InvalidArgumentException
		{
			normalizeSheet(sheet, errResult, refSheet);
			columnCount = 0;
			book = xlsBook;
			name = sheet.getSheetName();
			// Sized from the last row number after normalization. Rows removed by normalization
			// leave null slots at their old positions.
			rows = new IRow[sheet.getLastRowNum() + 1];
			// Fewer than three physical rows means the description, type and name rows cannot all
			// exist.
			if (sheet.getPhysicalNumberOfRows() < 3)
			{
				throw new InvalidArgumentException("invalid sheet[" + name + "]: incomplete definition");
			}
			Row descRow = sheet.getRow(0);
			Row typeRow = sheet.getRow(TYPE_DEF_ROW_NUM);
			Row nameRow = sheet.getRow(2);

			XSSFRow refdescRow = null;
			XSSFRow refTypeRow = null;
			XSSFRow refNameRow = null;
			if (refSheet != null)
			{
				refdescRow = refSheet.getRow(0);
				refTypeRow = refSheet.getRow(TYPE_DEF_ROW_NUM);
				refNameRow = refSheet.getRow(2);
			}

			// The type and name rows are measured by their last non-blank cell, not by how many
			// cells exist.
			int typeCount = getNonNullCount(typeRow, refTypeRow);
			int nameCount = getNonNullCount(nameRow, refNameRow);
			if (typeCount != nameCount)
			{
				errResult.add(SimpleResult.WARNING("sheet[" + name + "] name/type definition is not consistent,typeCount=" + typeCount + ",nameCount="
						+ nameCount));
			}
			// A mismatch between the two counts is only a warning. The shorter count wins, so for
			// example 6 types and 5 names define 5 columns.
			int defCount = Math.min(nameCount, typeCount);
			// A missing description row or a blank description cell is only warned about and never
			// stops loading.
			if (descRow != null)
			{
				for (int i = 0; i < defCount; i++)
				{
					XSSFCell refCell = null;
					if (refdescRow != null)
					{
						refCell = refdescRow.getCell(i);
					}
					if (getValue(descRow.getCell(i), errResult, refCell) == null)
					{
						errResult.add(SimpleResult.WARNING("sheet[" + name + "] no description found for column " + i));
					}
				}
			} else
			{
				errResult.add(SimpleResult.WARNING("sheet[" + name + "] does not contain description"));
			}
			// The array index equals the sheet row number, up to the last row number. A row that
			// does not exist leaves a null slot.
			for (int rowNum = 0; rowNum <= sheet.getLastRowNum(); rowNum++)
			{
				Row row = sheet.getRow(rowNum);
				if (row != null)
				{
					XSSFRow refRow = null;
					if (refSheet != null)
					{
						refRow = refSheet.getRow(rowNum);
					}
					rows[rowNum] = new XLSRow(row, rowNum, errResult, defCount, refRow);
					// columnCount tracks the widest physical row, so it can exceed the number of
					// cells each row view holds.
					if (columnCount < row.getPhysicalNumberOfCells())
					{
						columnCount = row.getPhysicalNumberOfCells();
					}
				}
			}
			try
			{
				def = new TableDef(this, errResult);
			} catch (Exception e)
			{
				errResult.addAll(SimpleResult.CreateFromException(MSG_LEVEL.ERROR, e));
			}
		}

		/**
		 * Returns one past the index of the last cell that has a non-null value. It first finds
		 * the last existing cell and then walks back over blank ones. Example: cells exist at 0 to
		 * 5, cells 4 and 5 are blank and cell 3 has text, so count starts at 6, drops to 4 and is
		 * returned. A missing row throws.
		 */
		private int getNonNullCount(Row checkingRow, XSSFRow refRow)
		{
			if (checkingRow == null)
			{
				throw new RuntimeException("ERROR: critical row is missing, must contain type and name rows");
			}
			int count = checkingRow.getPhysicalNumberOfCells();
			// getLastCellNum is already one past the last cell index, or -1 for a row with no
			// cells.
			int lastCellNum = checkingRow.getLastCellNum();
			int maxCount = Math.max(count, lastCellNum);
			// loop from end of row, as physical cell may be null
			int lastIndex = maxCount - 1;
			for (int i = lastIndex; i >= 0; i--)
			{
				if (checkingRow.getCell(i) != null)
				{
					lastIndex = i;
					break;
				}
			}
			count = lastIndex + 1;
			// Errors met while reading cells here go to a local list and are dropped. The same
			// cells are read again, and their errors reported, when the rows are built.
			LinkedList<ICheckResult> errResult = new LinkedList<ICheckResult>();
			for (int i = lastIndex; i >= 0; i--)
			{
				XSSFCell refCell = null;
				if (refRow != null)
				{
					refCell = refRow.getCell(i);
				}
				// getValue yields null for missing, blank and error cells, so each of them counts
				// as empty when trimming.
				if (getValue(checkingRow.getCell(i), errResult, refCell) != null)
				{
					break;
				}
				count--;
			}
			return count;
		}

		@Override
		public String getName()
		{
			return name;
		}

		@Override
		public int getRowCount()
		{
			return rows.length;
		}

		@Override
		public IRow getRow(int index)
		{
			return index < rows.length ? rows[index] : null;
		}

		/**
		 * Rows removed during normalization are null slots, and getCell returns null for them
		 * instead of failing.
		 */
		@Override
		public ICell getCell(int rowIndex, int columnIndex)
		{
			return (rowIndex < rows.length && rows[rowIndex] != null) ? rows[rowIndex].getCell(columnIndex) : null;
		}

		@Override
		public int getColumnCount()
		{
			return columnCount;
		}

		@Override
		public ITableDefinition getDefinition()
		{
			return def;
		}

		@Override
		public IBook getBook()
		{
			return book;
		}

	}

	/**
	 * Snapshot of one cell: its text, position, type and a readable reference. It is built for
	 * every defined column, even where the sheet has no cell, in which case value is null and both
	 * types stay ERROR.
	 */
	class XLSCell implements ICell
	{
		String value;
		int rowIndex;
		int columnIndex;
		/**
		 * For .xlsx this is the sheet-style reference such as "B5". For .xls it is built from
		 * 1-based row and column, so row index 4 and column index 1 give "5:2".
		 */
		private String refName;
		private TYPE rawType = TYPE.ERROR;
		/**
		 * Keeps ERROR unless the raw type is FORMULA. Callers must check the raw type first.
		 */
		private TYPE formulaResultType = TYPE.ERROR;

		@Override
		public String toString()
		{
			return this.getValue();
		}

		public XLSCell(final Cell cell, int rowIdx, int colIdx, LinkedList<ICheckResult> errResult, XSSFCell refCell)
		{
			if (cell != null)
			{
				// The raw type is the cell's own type as stored in the book.
				rawType = ICell.fromRawCellType(cell.getCellType());

			}
			// Runs only when cell is non-null, because rawType leaves its ERROR default for a
			// missing cell.
			if (rawType == TYPE.FORMULA)
			{
				this.formulaResultType = ICell.fromRawCellType(cell.getCachedFormulaResultType());
			}
			this.value = CheckExcelManager.getValue(cell, errResult, refCell);
			this.rowIndex = rowIdx;
			this.columnIndex = colIdx;
			if (refCell != null)
			{
				this.refName = refCell.getReference();
			} else
			{
				this.refName = (rowIndex + 1) + ":" + (columnIndex + 1);
			}
		}

		@Override
		public String getValue()
		{
			return value;
		}

		@Override
		public int getColumnIndex()
		{
			return columnIndex;
		}

		@Override
		public int getRowIndex()
		{
			return rowIndex;
		}

		@Override
		public String getRefName()
		{
			return refName;
		}

		@Override
		public TYPE getRawType()
		{
			return rawType;
		}

		@Override
		public TYPE getFormulaResultType()
		{
			return formulaResultType;
		}

	}

	/**
	 * Field definitions for one sheet, read from its header rows. For ENUM columns the data rows
	 * are also read as enum values.
	 */
	class TableDef implements ITableDefinition
	{
		IFieldDefinition[] fields;
		/**
		 * Name-to-field map built once by generateMap. For duplicate names the later column wins.
		 */
		HashMap<String, IFieldDefinition> fieldMap;
		ISheet sheet;

		/**
		 * Skips columns whose definition failed to build. A repeated name is reported as an error
		 * naming both column indexes.
		 */
		void generateMap(ISheet sheet, LinkedList<ICheckResult> errResult)
		{
			if (fieldMap == null)
			{
				fieldMap = new HashMap<String, IFieldDefinition>(fields.length);
				for (int i = 0; i < fields.length; i++)
				{
					IFieldDefinition def = fields[i];
					if (def == null)
					{
						continue;
					}
					IFieldDefinition old = fieldMap.put(def.getName(), def);
					if (old != null)
					{
						errResult.add(SimpleResult.ERROR("duplicated field names " + def.getName() + " at:[" + def.getIndex() + "] and ["
								+ old.getIndex() + "] for sheet:" + sheet.getName()));
					}
				}
			}
		}

		/**
		 * Needs a row count of at least 4 so that the property row exists. Each column is built in
		 * its own try, so a bad column leaves a null slot and reports an error while the others
		 * are still defined.
		 */
		TableDef(ISheet sheet, LinkedList<ICheckResult> errResult) throws InvalidArgumentException
		{
			if (sheet == null)
			{
				throw new InvalidArgumentException("null sheet argument");
			}
			if (sheet.getRowCount() < 4)
			{
				throw new InvalidArgumentException("invalid sheet[" + sheet.getName() + "]: incomplete definition");
			}
			this.sheet = sheet;
			// The type row's cell count equals the defined column count that XLSRow fixed for
			// every row.
			int defCount = sheet.getRow(TYPE_DEF_ROW_NUM).getCellCounts();
			fields = new IFieldDefinition[defCount];
			// Running output position for columns 2 onward. Columns 0 and 1 are passed -1. Example
			// with columns key, comment, ENUM, INT: the ENUM column raises it to 0 and then takes
			// the step back to -1, so the INT column gets 0.
			int jsonIndex = -1;
			for (int i = 0; i < defCount; i++)
			{
				try
				{
					ICell cell = sheet.getCell(0, i);
					String desc = null;
					if (cell != null)
					{
						desc = cell.getValue();
					}
					if (desc == null)
					{
						desc = "";
					}
					if (i >= 2)
					{
						jsonIndex++;
					}
					// getCellValue throws when the header cell is missing. That lands in the
					// per-column catch and leaves the column undefined.
					String typeVal = CheckExcelManager.getCellValue(sheet, TYPE_DEF_ROW_NUM, i);
					String nameVal = CheckExcelManager.getCellValue(sheet, 2, i);
					// Row 3 is the property row that normalizeSheet guarantees. Its text picks the
					// generation way for this column.
					String proVal = CheckExcelManager.getCellValue(sheet, 3, i);
					FieldDef fieldDef = new FieldDef(desc, typeVal, nameVal, proVal, i, jsonIndex);
					// The index logged here is taken before an ENUM column takes its step back, so
					// for enums it can differ from the final value.
					errResult.add(SimpleResult.INFO("found field:" + fieldDef.getName() + ",jsonIndex:" + jsonIndex + ",field generated order:"
							+ fieldDef.getJsonIndex()));

					if (fieldDef.ftype == FieldType.ENUM)
					{
						// Undoes this column's increment so the next column reuses the position an
						// ENUM column does not occupy.
						if(i >= 2)
						{
							jsonIndex--;
						}
						errResult.add(SimpleResult.INFO("checking enumeration:" + fieldDef.getName()));
						// Every row from 4 on counts as a candidate enum value for this column.
						int initialCapacity = sheet.getRowCount() - 4;
						HashMap<String, ICell> enumCaches = new HashMap<String, ICell>(initialCapacity);
						LinkedHashSet<String> elist = new LinkedHashSet<String>(initialCapacity);
						for (int enumRowIdx = 4; enumRowIdx < sheet.getRowCount(); enumRowIdx++)
						{
							boolean added = false;
							ICell enumCell = sheet.getCell(enumRowIdx, i);
							String enumval = null;
							// Null and blank cells fall through with added left false and are
							// reported as empty values.
							if (enumCell != null && (enumval = enumCell.getValue()) != null)
							{
								enumval = enumval.trim();
								if (!enumval.isEmpty())
								{
									// A value that breaks the pattern is reported but still kept,
									// so the generated enum may contain it.
									if (!isValidEnumVal(enumval))
									{
										errResult.add(SimpleResult.ERROR("invalid enumeration value:" + enumval + " at:" + enumCell.getRefName()
												+ ",it must satisfy " + ValidEnumValueDesc + ",that is regular expression:" + EnumValueRegex));
									}
								}

								if (!enumval.isEmpty())
								{

									// The first occurrence keeps its place. A repeat is reported
									// with both cell references and left out of the list.
									ICell oldCell = enumCaches.put(enumval, enumCell);
									if (oldCell != null)
									{
										errResult.add(SimpleResult.ERROR("duplicated enumeration value:" + enumval + ",at [" + enumCell.getRefName() + "]"
												+ " and [" + oldCell.getRefName() + "]"));
									} else
									{
										elist.add(enumval);
									}
									added = true;
								}
							}
							// The reported position is the 0-based row and column index, not the
							// cell reference.
							if (!added)
							{
								errResult.add(SimpleResult.ERROR("empty enumeration value at:[" + enumRowIdx + "," + i + "]"));
							}
						}
						fieldDef.setEnumList(elist);
					}
					fields[i] = fieldDef;
				} catch (Exception e)
				{
					// Any failure leaves fields[i] null. Later columns still build, but their
					// output positions may be shifted, which the warning states.
					errResult.addAll(SimpleResult.CreateFromException(MSG_LEVEL.ERROR, e));
					errResult.add(SimpleResult.WARNING("JSON index may not be correct for column:[" + i + "]"));
				}
			}
			generateMap(sheet, errResult);
		}

		@Override
		public int getFieldCounts()
		{
			return fields.length;
		}

		@Override
		public IFieldDefinition getField(int index)
		{
			return index < fields.length ? fields[index] : null;
		}

		@Override
		public IFieldDefinition getField(String fieldName)
		{
			if (fieldMap != null)
			{
				return fieldMap.get(fieldName);
			}
			return null;
		}

		/**
		 * Scans in column order and returns the first field whose name the filter accepts, or null
		 * when none does.
		 */
		@Override
		public IFieldDefinition getField(DefFilter filter)
		{
			for (int i = 0; i < fields.length; i++)
			{
				if (filter.accept(fields[i].getName()))
				{
					return fields[i];
				}
			}
			return null;
		}

		/**
		 * Returns every accepted field in column order, or an empty list when none matches.
		 */
		@Override
		public LinkedList<IFieldDefinition> getFields(DefFilter filter)
		{
			LinkedList<IFieldDefinition> result = new LinkedList<IFieldDefinition>();
			for (int i = 0; i < fields.length; i++)
			{
				if (filter.accept(fields[i].getName()))
				{
					result.add(fields[i]);
				}
			}
			return result;
		}

		@Override
		public ISheet getSheet()
		{
			return sheet;
		}

	}

	/**
	 * Row view with exactly one cell object per defined column, whatever the physical row holds.
	 */
	class XLSRow implements IRow
	{
		ICell[] cells;
		int rowIndex;

		XLSRow(Row row, int rowIdx, LinkedList<ICheckResult> errResult, int defCount, XSSFRow refRow)
		{
			rowIndex = rowIdx;
			// Cells beyond the defined columns are dropped, and missing cells are still wrapped,
			// so getCell is non-null for every index below defCount.
			cells = new ICell[defCount];
			for (int i = 0; i < defCount; i++)
			{
				XSSFCell refCell = null;
				if (refRow != null)
				{
					refCell = refRow.getCell(i);
				}
				cells[i] = new XLSCell(row.getCell(i), rowIdx, i, errResult, refCell);
			}
		}

		@Override
		public int getCellCounts()
		{
			return cells.length;
		}

		@Override
		public ICell getCell(int index)
		{
			return index < cells.length ? cells[index] : null;
		}

		@Override
		public int getRowIndex()
		{
			return rowIndex;
		}

	}

	/**
	 * Prefix of the generated static parser instance for an enum, for example "EnumParser_color".
	 */
	private static final String JavaEnumParserPrefix = "EnumParser_";
	/**
	 * Written into the header of each generated C# file.
	 */
	private static final String versionNum = "2.0";
	/**
	 * When true, GenerateJavaStoreClass writes nothing.
	 */
	private boolean useOldJavaHierarchy = false;

	/**
	 * Edits the POI sheet before it is wrapped. It removes rows whose defined columns are all
	 * blank, forces the comment column's property to "None", and inserts a fresh property row when
	 * row 3 is missing or cannot be parsed. Every edit sets the shared changed flag, so LoadExcel
	 * later saves the file.
	 */
	private static void normalizeSheet(final Sheet sheet, final LinkedList<ICheckResult> errResult, XSSFSheet refSheet)
	{
		errResult.add(SimpleResult.INFO("checking sheet[" + sheet.getSheetName() + "]"));
		// An empty sheet is only warned about. The later check in the XLSSheet constructor rejects
		// it.
		if (sheet.getPhysicalNumberOfRows() < 1)
		{
			errResult.add(SimpleResult.WARNING("incomplete table header of sheet:" + sheet.getSheetName()));
			return;
		}
		// The number of physical cells in the type row sets how many columns are tested for
		// blankness.
		int count = sheet.getRow(TYPE_DEF_ROW_NUM).getPhysicalNumberOfCells();
		LinkedList<Row> deleteList = new LinkedList<Row>();
		// Header rows are tested too, so a fully blank description or name row is deleted like a
		// data row.
		for (int i = 0; i <= sheet.getLastRowNum(); i++)
		{
			Row row = sheet.getRow(i);
			if (row == null)
			{
				errResult.add(SimpleResult.INFO("null row:" + i));
				continue;
			} else
			{

				XSSFRow refRow = null;
				if (refSheet != null)
				{
					refRow = refSheet.getRow(i);
				}

				boolean isEmptyRow = true;
				for (int j = 0; j < count; j++)
				{
					Cell cell = row.getCell(j);
					try
					{
						XSSFCell refCell = null;
						if (refRow != null)
						{
							refCell = refRow.getCell(j);
						}
						// Whitespace-only text counts as blank, while any non-blank cached or raw
						// value keeps the row.
						String val = getValue(cell, errResult, refCell);
						if (val != null && !val.trim().isEmpty())
						{
							isEmptyRow = false;
						}

					} catch (Exception e)
					{
						// A cell that cannot be read keeps its row, so nothing is deleted on
						// uncertain data.
						isEmptyRow = false;
					}
				}

				// remove the row if the row is empty
				// removing rows inside this loop could change the last row number,
				// so collect them here and delete them afterwards
				if (isEmptyRow)
				{
					deleteList.add(row);
				}
			}
		}
		// The flag goes on the shared instance that LoadExcel resets and saveWorkbook reads.
		if (deleteList.size() > 0)
		{
			checkExcelManager.setChanged(true);
			errResult.add(SimpleResult.INFO("some row of sheet[" + sheet.getSheetName() + "] is empty, they will be deleted!"));
		}
		// removeRow does not shift later rows up, so each deleted row number becomes a gap.
		for (Row emptyRow : deleteList)
		{
			errResult.add(SimpleResult.INFO("delete row:" + emptyRow.getRowNum()));
			sheet.removeRow(emptyRow);
		}
		boolean propertyOk = true;
		// Row 3 is read after the deletions, so a property row that was fully blank is already
		// gone and gets recreated below.
		Row row3 = sheet.getRow(3);
		XSSFRow refRow3 = null;
		if (refSheet != null)
		{
			refRow3 = refSheet.getRow(3);
		}
		if (row3 != null)
		{
			for (int i = 0; i < count; i++)
			{
				Cell cell = row3.getCell(i);
				try
				{

					XSSFCell refCell = null;
					if (refRow3 != null)
					{
						refCell = refRow3.getCell(i);
					}
					// A parse failure on any property cell marks the whole row as invalid, and a
					// new property row is inserted.
					String prostr = CheckExcelManager.getValue(cell, errResult, refCell);
					GenerationWay way = GenerationWay.parse(prostr);
					// The comment column must never generate code, so any other way is overwritten
					// in the sheet.
					if (i == CommentColumn && way != GenerationWay.NONE)
					{
						cell.setCellValue("None");
						checkExcelManager.setChanged(true);
					}
				} catch (Exception e)
				{
					propertyOk = false;
					break;
				}
			}
		}

		// Reached both when row 3 is absent and when its properties could not be parsed. In the
		// second case the unparsable row is pushed down, not discarded.
		if (row3 == null || !propertyOk)
		{
			// shift rows to create a property definition row
			if (3 <= sheet.getLastRowNum())
			{
				// Moves rows 3 through the last row down by one, e.g. with 9 as the last row
				// number rows 3..9 become 4..10. The previous row 3 therefore becomes the first
				// data row.
				sheet.shiftRows(3, sheet.getLastRowNum(), 1);
			}
			// New cells are strings: "None" for the key column 0 and the comment column 1, "All"
			// for every other column up to the type row's cell count.
			row3 = sheet.createRow(3);
			for (int i = 0; i < count; i++)
			{
				Cell cell = row3.createCell(i);
				cell.setCellType(Cell.CELL_TYPE_STRING);
				cell.setCellValue(i == CommentColumn || i == 0 ? "None" : "All");
			}
			errResult.add(SimpleResult.INFO("Field Property Row is added"));
			checkExcelManager.setChanged(true);
		}
	}

	/**
	 * Reflects only the most recently loaded book, because LoadExcel resets the flag for each
	 * book.
	 */
	public boolean isChanged()
	{
		return changed;
	}

	void setChanged(boolean changed)
	{
		this.changed = changed;
	}

	/**
	 * Treats each string as a file path through StringEnumeration.
	 */
	public LinkedList<ICheckResult> Load(String[] fileList)
	{
		return Load(StringEnumeration.Create(fileList));
	}

	/**
	 * Loading is what normalizes and saves books, so upgrading is the same pass as loading.
	 */
	public LinkedList<ICheckResult> UpgradeBooks(Enumeration<File> elements)
	{
		return Load(elements);
	}

	/**
	 * Loads each existing regular file in order and collects every message. One file's IOException
	 * is recorded and the loop goes on. Directories and missing paths are skipped silently.
	 */
	public LinkedList<ICheckResult> Load(Enumeration<File> fileList)
	{
		stopRunning = false;
		LinkedList<ICheckResult> result = new LinkedList<ICheckResult>();
		while (fileList.hasMoreElements())
		{
			File file = fileList.nextElement();
			if (file.exists() && !file.isDirectory())
			{
				try
				{
					result.add(SimpleResult.INFO("Loading " + file.getAbsolutePath()));
					// Messages from the load go straight into the shared result list.
					Load(file, result);
				} catch (IOException e)
				{
					result.addAll(SimpleResult.CreateFromException(MSG_LEVEL.ERROR, e));
				}
			}
		}

		return result;
	}

	/**
	 * Entry point that clears a previous stop request before walking the directory with the chosen
	 * type's filter.
	 */
	public LinkedList<ICheckResult> LoadDir(String dirPath, boolean recursive, ExcelFileType ftype)
			throws IOException
	{
		stopRunning = false;
		return LoadDir(new File(dirPath), recursive, ftype.getFilter());
	}

	/**
	 * Only names the filter accepts are listed, so subdirectories are visited on recursion only if
	 * the filter lets their names through. A non-directory gives a single INFO message.
	 */
	LinkedList<ICheckResult> LoadDir(File dir, boolean recursive, FilenameFilter filter)
			throws IOException
	{
		LinkedList<ICheckResult> errResult = new LinkedList<ICheckResult>();
		if (dir.isDirectory())
		{
			// listFiles can return null on an I/O error, and the loop below does not guard against
			// it.
			File[] flist = dir.listFiles(filter);
			for (int i = 0; i < flist.length; i++)
			{
				// Recursive calls return their own lists, which are merged here.
				if (recursive && flist[i].isDirectory())
				{
					errResult.addAll(LoadDir(flist[i], recursive, filter));
				} else
				{
					Load(flist[i], errResult);
				}
			}
			return errResult;
		} else
		{
			errResult.add(SimpleResult.INFO(dir.getAbsolutePath() + " is not a directory"));
			return errResult;
		}
	}

	/**
	 * Loads the given files first, so checkers see them in the shared cache along with any books
	 * already loaded.
	 */
	public LinkedList<ICheckResult> Check(Enumeration<File> files)
	{
		LinkedList<ICheckResult> result = Load(files);
		result.addAll(Check());
		return result;
	}

	/**
	 * Runs every registered checker over all cached books and merges their results. A checker that
	 * throws is reported and the next one still runs. A stop request ends the loop before the next
	 * checker.
	 */
	public LinkedList<ICheckResult> Check()
	{
		LinkedList<ICheckResult> allResult = new LinkedList<ICheckResult>();
		// A new context is made per call, so its lazily built book array reflects the cache as it
		// is at that moment.
		ExcelCheckerContext context = new ExcelCheckerContext(this.bookmapping);
		for (IDataChecker checker : checkers)
		{
			try
			{
				if (!stopRunning)
				{
					LinkedList<ICheckResult> oneResult = checker.doCheck(context);
					if (oneResult != null)
					{
						allResult.addAll(oneResult);
					}
				}
				else
				{
					break;
				}
			} catch (Exception e)
			{
				allResult.addAll(SimpleResult.CreateFromException(MSG_LEVEL.ERROR, e));
			}
		}
		return allResult;
	}

	/**
	 * Checkers run in the order they were registered, and the same checker can be added twice.
	 */
	public void RegisterChecker(IDataChecker checker)
	{
		if (checker != null)
		{
			checkers.add(checker);
		}
	}

	/**
	 * Each entry is the checker's description, a colon, and its class's canonical name.
	 */
	public LinkedList<String> getRegisterCheckerNames()
	{
		LinkedList<String> result = new LinkedList<String>();
		for (IDataChecker checker : checkers)
		{
			result.add(checker.getDescription() + ":" + checker.getClass().getCanonicalName());
		}
		return result;
	}

	/**
	 * Replaces both maps rather than clearing them, so contexts made earlier keep the old books.
	 * The value cache must go with the books, or lookups would answer from stale data.
	 */
	public void clearLoadedExcels()
	{
		bookmapping = new HashMap<String, IBook>();
		fieldValueCaches = new HashMap<String, HashMap<String, HashSet<String>>>();
	}

	/**
	 * Answers whether a value appears in a field's data rows. The per-sheet value sets are built
	 * on first use and kept until clearLoadedExcels. Any exception on the way is printed, and the
	 * answer is false.
	 */
	public boolean checkExists(String bookName, String sheetName, String fieldName, String fieldValue)
	{
		try
		{
			// The book name must be the cache key used by Load, which is the file name with
			// extension.
			HashMap<String, HashSet<String>> cache = fieldValueCaches.get(indexBookSheetName(bookName, sheetName));
			if (cache == null)
			{
				cache = createCache(bookName, sheetName);
			}
			HashSet<String> values = cache.get(fieldName);
			// The comparison is exact: stored values were not trimmed, so "5 " does not match "5".
			return values.contains(fieldValue);
		} catch (Exception e)
		{
			System.out.println("WARNING:");
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the cell's text, which can be null for a blank cell. A null sheet, a missing row or
	 * a column outside the row's defined cells throws instead.
	 */
	public static String getCellValue(ISheet sheet, int row, int column)
			throws InvalidArgumentException
	{
		if (sheet == null)
		{
			throw new InvalidArgumentException("Null sheet argument");
		}
		ICell cell = sheet.getCell(row, column);
		if (cell != null)
		{
			return cell.getValue();
		} else
		{
			throw new InvalidArgumentException("Invalid cell index (" + row + "," + column + ") of sheet[" + sheet.getName() + "]");
		}
	}

	/**
	 * Builds one set of distinct non-blank values per defined field from rows 4 onward, maps each
	 * field name to its set, and stores the map under the "book::sheet" key.
	 */
	private HashMap<String, HashSet<String>> createCache(String bookName, String sheetName)
	{
		IBook book = bookmapping.get(bookName);
		ISheet sheet = book.getSheet(sheetName);
		ITableDefinition def = sheet.getDefinition();
		HashSet<String>[] colValue = new HashSet[def.getFieldCounts()];
		for (int i = 0; i < def.getFieldCounts(); i++)
		{
			colValue[i] = new HashSet<String>();
		}
		HashMap<String, HashSet<String>> fieldValueMap = new HashMap<String, HashSet<String>>();
		IRow row;
		for (int i = 4; i < sheet.getRowCount(); i++)
		{
			row = sheet.getRow(i);
			if (row == null)
			{
				continue;
			}
			// Rows are already cut to the defined column count, so the minimum only guards a
			// definition that is shorter than the rows.
			int count = Math.min(def.getFieldCounts(), row.getCellCounts());
			for (int j = 0; j < count; j++)
			{
				if (row.getCell(j) != null && row.getCell(j).getValue() != null && !row.getCell(j).getValue().trim().isEmpty())
				{
					colValue[j].add(row.getCell(j).getValue());
				}
			}
		}
		// With duplicate field names the later column's set replaces the earlier one in the map.
		for (int i = 0; i < def.getFieldCounts(); i++)
		{
			fieldValueMap.put(def.getField(i).getName(), colValue[i]);
		}
		fieldValueCaches.put(indexBookSheetName(bookName, sheetName), fieldValueMap);
		return fieldValueMap;
	}

	/**
	 * Joins with "::", so a book "a" and sheet "b" give "a::b".
	 */
	private String indexBookSheetName(String bookName, String sheetName)
	{
		return bookName + "::" + sheetName;
	}

	/**
	 * Writes the array length, a colon, and then each byte as unsigned hex with no zero padding
	 * and a trailing comma. For example {1, -1, 16} gives "3:1,ff,10,".
	 */
	public static String toHexString(byte[] arr)
	{
		StringBuilder builder = new StringBuilder();
		builder.append(arr.length);
		builder.append(":");
		for (int i = 0; i < arr.length; i++)
		{
			byte b = arr[i];
			// Byte.toUnsignedInt maps negative bytes to 128 through 255, so -1 prints as "ff" and
			// not as a sign-extended int.
			builder.append(Integer.toHexString(Byte.toUnsignedInt(b)));
			builder.append(",");
		}
		return builder.toString();
	}

	private MessageDigest mdInst =null;

	/**
	 * Writes a helper class that extends a generic config map keyed by the key column's wrapper
	 * type. It has a lazily created singleton and takes its data from the store class's LoadCfg.
	 */
	void GenJavaHelperClass(String packageName, String clsName, ITableDefinition def, IWriter writer)
			throws InvalidArgumentException
	{

		if (def == null)
		{
			throw new InvalidArgumentException("can not find definition for table:" + clsName);
		}
		IFieldDefinition keyField = def.getField(0);
		FieldType keyFieldType = keyField.getFieldType();
		String helperClsName = clsName + JavaHelperClassPostfix;
		String keyFieldName = keyField.getName();
		// Column 0 is always the key. Its type decides the map's key type.
		String keyWrapperType = keyFieldType.Logic().JavaObjWrapperType(keyFieldName);
		// ENUM types are declared inside the store class, so the key type must be qualified with
		// that class name.
		if (keyFieldType == FieldType.ENUM)
		{
			keyWrapperType = clsName + "." + keyWrapperType;
		}
		String keyCfgTypePair = "<" + keyWrapperType + "," + clsName + ">";
		if (packageName != null)
		{
			writer.write("package ");
			writer.write(packageName);
			writer.write(";\n\n");
		}
		writer.write("import com.rw.config.ConfigMap;\n\n");
		writer.write("public class " + helperClsName + " extends ConfigMap" + keyCfgTypePair + "{\n");

		writer.write("\tprivate\tstatic " + helperClsName + " instance;\n");
		writer.write("\tpublic static " + helperClsName + " getInstance() {\n");
		writer.write("\t\tif (instance == null)\n");
		writer.write("\t\t\tinstance = new " + helperClsName + "();\n");
		writer.write("\t\treturn instance;\n");
		writer.write("\t}\n");
		writer.write("\tprotected " + helperClsName + "() {\n");
		writer.write("\t\tsuper();\n");
		// Ties the helper to the store class written by GenerateJavaStoreClass, which defines
		// LoadCfg.
		writer.write("\t\thelper = " + clsName + ".LoadCfg();\n");
		writer.write("\t}\n");
		writer.write("\tpublic void loadIndex(){}\n");
		writer.write("\tpublic void unloadIndex(){}\n");
		writer.write("}\n");

	}

	/**
	 * Builds the placeholder map for a template. The project name drops "PrivilegeProperties" and
	 * then "Privilege" from the class name and upper-cases the first letter, so
	 * "rolePrivilegeProperties" gives "Role". A class name that is empty, or becomes empty, makes
	 * charAt throw.
	 */
	HashMap<String, String> prepareSubstitues(String template, String packageName, String clsName, String csvPath)
	{
		HashMap<String, String> sub = new HashMap<String, String>();
		sub.put("$package$", packageName);
		sub.put("$cfgclass$", clsName);
		sub.put("$csvPath$", csvPath);
		String capCfgClName = String.valueOf(Character.toUpperCase(clsName.charAt(0))) + clsName.substring(1);
		sub.put("$cfgclass.Cap$", capCfgClName);
		// Removing the longer text first keeps "Properties" from surviving, which would happen if
		// "Privilege" were removed first.
		String projName = clsName.replace("PrivilegeProperties", "");
		projName = projName.replace("Privilege", "");
		projName = String.valueOf(Character.toUpperCase(projName.charAt(0))) + projName.substring(1);
		sub.put("$projectName$", projName);
		return sub;
	}

	/**
	 * Fills the helper template's placeholders for this class and writes the resulting text.
	 */
	void GenJavaCfgHelper(final String template, String packageName, String clsName, String csvPath, IWriter writer)
			throws InvalidArgumentException
	{

		HashMap<String, String> sub = prepareSubstitues(template, packageName, clsName, csvPath);
		writer.write(Rewrite(template, sub));
	}

	/**
	 * Writes one getter. For an ENUM field named "color" it produces "getColorField" returning
	 * "colorField". An exotic enum gets no suffix on the getter name, but its return statement
	 * does use the suffixed field.
	 */
	private void genJavaGetter(IFieldDefinition fdef, IWriter writer)
	{
		FieldType fieldType = fdef.getFieldType();
		writer.write("  public ");
		String fieldName = fdef.getName();
		String javaFieldType = fieldType.Logic().toJavaType(fieldName);
		if (fieldType == FieldType.ExoticEnum)
		{
			javaFieldType = fdef.getRefEnumJAVA();
		}
		writer.write(javaFieldType);
		writer.write(" get");
		writer.write(fdef.getNormalizedName());
		// Only the in-sheet ENUM getter name carries the suffix, which keeps it apart from the
		// nested enum type that has the field's own name.
		if (fieldType == FieldType.ENUM)
		{
			writer.write(CheckExcelManager.EnumFieldPostfix);
		}
		writer.write("() {\n");
		writer.write("    return ");
		writer.write(fieldName);
		// Both enum kinds read the suffixed field, which matches the field names that
		// genJavaEnumDef and genJavaFieldInit write.
		if (fieldType == FieldType.ENUM || fieldType == FieldType.ExoticEnum)
		{
			writer.write(CheckExcelManager.EnumFieldPostfix);
		}
		writer.write(";\n");
		writer.write("  }\n");
	}

	/**
	 * Applies each placeholder as a literal replace, not a regex, over the whole text. Order
	 * follows HashMap iteration, so a replacement that itself contains another placeholder may or
	 * may not be expanded.
	 */
	String Rewrite(final String template, final HashMap<String, String> sub)
	{
		RefParam<String> rewritten = new RefParam<String>();
		rewritten.value = template;
		// The anonymous consumer cannot reassign a captured local, so the running text lives in
		// the holder's value field.
		BiConsumer<String, String> consume = new BiConsumer<String, String>()
		{
			@Override
			public void accept(String target, String replacement)
			{
				rewritten.value = rewritten.value.replace(target, replacement);
			}
		};
		sub.forEach(consume);
		return rewritten.value;
	}

	/**
	 * Fills a template with private fields and plain getters for every column whose generation way
	 * is SERVER or ALL, then writes the result. Unlike GenerateJavaStoreClass, no enum field here
	 * carries the Field suffix.
	 */
	void GenJavaCfgClass(final String template, String packageName, String clsName, String csvPath, ITableDefinition def, IWriter writer)
			throws InvalidArgumentException
	{
		HashMap<String, String> sub = prepareSubstitues(template, packageName, clsName, csvPath);

		StringBuilder fieldsBuilder = new StringBuilder();
		StringBuilder gettersBuilder = new StringBuilder();
		for (int i = 0; i < def.getFieldCounts(); i++)
		{
			IFieldDefinition fdef = def.getField(i);
			if (fdef == null)
			{
				continue;
			}
			GenerationWay genWay = fdef.getProperty().getGenWay();
			FieldType fieldType = fdef.getFieldType();
			String fieldName = fdef.getName();

			// CLIENT-only and NONE columns are left out of the server-side class.
			if (genWay == GenerationWay.SERVER || genWay == GenerationWay.ALL)
			{

				if (fieldType == FieldType.ENUM || fieldType == FieldType.ExoticEnum)
				{
					String enumName;
					// An in-sheet enum is typed by a type named after the field itself. An exotic
					// enum uses its external Java type.
					if (fieldType != FieldType.ExoticEnum)
					{
						enumName = fdef.getName();
					} else
					{
						enumName = fdef.getRefEnumJAVA();
					}
					fieldsBuilder.append("  private ");
					fieldsBuilder.append(enumName);
					fieldsBuilder.append(" ");
					fieldsBuilder.append(fieldName);
					fieldsBuilder.append("; //");
					fieldsBuilder.append(fdef.getDesc());
					fieldsBuilder.append("\n");

				} else
				{
					fieldsBuilder.append("  private ");
					fieldsBuilder.append(fieldType.Logic().toJavaType(fieldName));
					fieldsBuilder.append(" ");
					fieldsBuilder.append(fieldName);
					fieldsBuilder.append("; //");
					fieldsBuilder.append(fdef.getDesc());
					fieldsBuilder.append("\n");
				}
			}
		}

		// A second pass over the columns, so every field declaration comes before the first
		// getter.
		for (int i = 0; i < def.getFieldCounts(); i++)
		{
			IFieldDefinition fdef = def.getField(i);
			if (fdef == null)
			{
				continue;
			}
			GenerationWay genWay = fdef.getProperty().getGenWay();

			FieldType fieldType = fdef.getFieldType();
			String fieldName = fdef.getName();
			if (genWay == GenerationWay.SERVER || genWay == GenerationWay.ALL)
			{

				gettersBuilder.append("  public ");
				String javaFieldType = fieldType.Logic().toJavaType(fieldName);
				if (fieldType == FieldType.ExoticEnum)
				{
					javaFieldType = fdef.getRefEnumJAVA();
				}
				gettersBuilder.append(javaFieldType);
				gettersBuilder.append(" get");
				gettersBuilder.append(fdef.getNormalizedName());
				gettersBuilder.append("() {\n");
				gettersBuilder.append("    return ");
				gettersBuilder.append(fieldName);
				gettersBuilder.append(";\n");
				gettersBuilder.append("  }\n");
			}
		}
		// These two placeholders exist only in the class template, so they are added to the shared
		// map just before rewriting.
		sub.put("$fields$", fieldsBuilder.toString());
		sub.put("$getters$", gettersBuilder.toString());
		writer.write(Rewrite(template, sub));
	}

	/**
	 * Writes a full Java store class. It has fields, getters, a constructor that reads a CSV
	 * record by column index, and a nested helper that loads the CSV into a map keyed by column 0.
	 * Nothing is written when useOldJavaHierarchy is set.
	 */
	void GenerateJavaStoreClass(String packageName, String clsName, ITableDefinition def, IWriter writer)
			throws InvalidArgumentException
	{
		if (this.useOldJavaHierarchy)
		{
			return;
		}

		if (def == null)
		{
			throw new InvalidArgumentException("can not find definition for table:" + clsName);
		}
		// Column 0 is the key column, and the later helper code depends on its type.
		IFieldDefinition keyField = def.getField(0);
		FieldType keyFieldType = keyField.getFieldType();

		if (packageName != null)
		{
			writer.write("package ");
			writer.write(packageName);
			writer.write(";\n\n");
		}
		writer.write("import java.util.HashMap;\n");
		writer.write("import org.apache.commons.csv.CSVRecord;\n");
		writer.write("import com.rw.config.ConfigMemHelper;\n");
		writer.write("import com.rw.config.ConvertionUtil;\n\n");
		writer.write("public class ");
		writer.write(clsName);
		writer.write("\n{\n");

		// field definitions
		for (int i = 0; i < def.getFieldCounts(); i++)
		{
			IFieldDefinition fdef = def.getField(i);
			if (fdef != null && (fdef.getProperty().getGenWay() == GenerationWay.SERVER || fdef.getProperty().getGenWay() == GenerationWay.ALL))
			{
				genJavaFieldDef(writer, fdef);
			} else if (i == 0 && fdef != null && keyFieldType == FieldType.ENUM)
			{
				// An ENUM key column that is not generated still needs its enum type and parser,
				// because the key parser refers to them. genField is false, so no field is added.
				genJavaEnumDef(writer, false, keyField);
			}
		}

		// generation of Getter function
		writer.write("\n");
		for (int i = 0; i < def.getFieldCounts(); i++)
		{
			IFieldDefinition fdef = def.getField(i);
			if (fdef == null)
			{
				continue;
			}
			if (!(fdef.getProperty().getGenWay() == GenerationWay.SERVER || fdef.getProperty().getGenWay() == GenerationWay.ALL))
			{
				continue;
			}
			genJavaGetter(fdef, writer);
		}
		// construction
		writer.write("  protected ");
		writer.write(clsName);
		writer.write("(CSVRecord csvRecord) {\n");
		writer.write("    int columnSize = csvRecord.size();\n");
		// The index passed is the sheet column, so each field reads the matching CSV column even
		// when other columns are skipped.
		for (int i = 0; i < def.getFieldCounts(); i++)
		{
			IFieldDefinition fdef = def.getField(i);
			if (fdef != null && (fdef.getProperty().getGenWay() == GenerationWay.SERVER || fdef.getProperty().getGenWay() == GenerationWay.ALL))
			{

				genJavaFieldInit(fdef, i, writer);

			}
		}
		writer.write("  }\n");
		// end construction

		String csvFileName = packageName.replace(".", "/") + "/" + clsName;
		// Used only to name the enum key parser, which must match the instance genJavaEnumDef
		// declares.
		String fieldName = keyField.getName();
		String keyWrapperType = keyFieldType.Logic().JavaObjWrapperType(fieldName);
		String keyParser;
		if (keyFieldType == FieldType.ENUM)
		{
			keyParser = JavaEnumParserPrefix + fieldName;
		} else
		{
			// The non-enum key parser's name is built from the wrapper type, giving
			// "ConvertionUtil." plus the wrapper type name plus "KeyParser".
			keyParser = "ConvertionUtil." + keyWrapperType + "KeyParser";
		}
		String keyCfgTypePair = "<" + keyWrapperType + "," + clsName + ">";
		// The nested helper fills a map by calling the private constructor once per CSV record,
		// with the key already parsed.
		writer.write("\tprivate static class ConfigHelper extends ConfigMemHelper" + keyCfgTypePair + "{\n");
		writer.write("\t\t@Override\n");
		writer.write("\t\tprotected HashMap" + keyCfgTypePair + " initDict() {\n");
		writer.write("\t\t\tHashMap" + keyCfgTypePair + " dict = ConvertionUtil.LoadConfig(" + clsName + ".class.getClassLoader(), \"" + csvFileName
				+ ".csv\" ,\n");
		writer.write("\t\t\t\t\tnew ConvertionUtil.Constructor" + keyCfgTypePair + "() {\n");
		writer.write("\t\t\t\t\t\t@Override\n");
		writer.write("\t\t\t\t\t\tpublic " + clsName + " build(" + keyWrapperType + " key, CSVRecord rec) {\n");
		writer.write("\t\t\t\t\t\t\treturn new " + clsName + "(rec);\n");
		writer.write("\t\t\t\t\t\t}\n");
		writer.write("\t\t\t\t\t}, " + keyParser + ");\n");
		writer.write("\t\t\treturn dict;\n");
		writer.write("\t\t}\n");
		writer.write("\t}\n");
		// The helper is created on the first LoadCfg call and then reused.
		writer.write("\tprivate static ConfigHelper helper;\n");
		writer.write("\tpublic static ConfigMemHelper" + keyCfgTypePair + " LoadCfg(){\n");
		writer.write("\t\tif (helper == null) helper = new ConfigHelper();\n");
		writer.write("\t\treturn helper;\n");
		writer.write("\t}\n");
		writer.write("}");

	}

	/**
	 * Writes one constructor line, e.g. "    hpField = ConvertionUtil.parse(csvRecord, 3,
	 * columnSize, null,EnumParser_hp);" for an enum column; an exotic enum uses the parser named
	 * after its Java type, as genJavaEnumDef declares it. Other types append their Java type name
	 * to "parse" and omit the parser arguments.
	 */
	private void genJavaFieldInit(IFieldDefinition fdef, int index, IWriter writer)
	{
		String fieldName = fdef.getName();
		FieldType fieldType = fdef.getFieldType();

		writer.write("    ");
		writer.write(fieldName);
		// Both enum kinds assign the suffixed field.
		if (fieldType == FieldType.ENUM || fieldType == FieldType.ExoticEnum)
		{
			writer.write(CheckExcelManager.EnumFieldPostfix);
		}
		writer.write(" = ConvertionUtil.parse");

		if (fieldType != FieldType.ENUM && fieldType != FieldType.ExoticEnum)
		{
			writer.write(fieldType.Logic().toJavaType(fieldName));
		}
		writer.write("(csvRecord, ");
		writer.write(String.valueOf(index));
		writer.write(", columnSize");
		// The two extra arguments pass null and then the parser instance named after the enum
		// type.
		if (fieldType == FieldType.ENUM || fieldType == FieldType.ExoticEnum)
		{
			writer.write(", null,");
			writer.write(JavaEnumParserPrefix);
			writer.write(fieldType == FieldType.ExoticEnum ? fdef.getRefEnumJAVA() : fieldName);
		}
		writer.write(");\n");
	}

	/**
	 * Enum columns delegate so that their type and parser are declared next to the field. Other
	 * columns get one final field with the description as a trailing comment.
	 */
	private void genJavaFieldDef(IWriter writer, IFieldDefinition fdef)
	{
		if (fdef.getFieldType() == FieldType.ENUM || fdef.getFieldType() == FieldType.ExoticEnum)
		{
			genJavaEnumDef(writer, true, fdef);
		} else
		{
			writer.write("  private final ");
			String fieldName = fdef.getName();
			writer.write(fdef.getFieldType().Logic().toJavaType(fieldName));
			writer.write(" ");
			writer.write(fieldName);
			writer.write("; //");
			writer.write(fdef.getDesc());
			writer.write("\n");
		}
	}

	/**
	 * Writes a C# partial class for one sheet, plus a controller class that registers it. The
	 * class keeps a static dictionary keyed by column 0 and can fill it from CSV or adapter
	 * sources. rowcount, the sheet's row count including its header rows, becomes the initial
	 * dictionary capacity.
	 */
	void GenerateCSharpStoreClass(String name, ITableDefinition def, int rowcount, PrintWriter writer)
			throws InvalidArgumentException
	{

		if (def == null)
		{
			throw new InvalidArgumentException("can not find definition for table:" + name);
		}
		// The key type decides both the dictionary type and the expression that parses csv[0].
		IFieldDefinition keyField = def.getField(0);
		FieldType keyFieldType = keyField.getFieldType();
		String keyType;
		String keyExp;
		// Only INT keys are parsed as integers. Every other non-enum type falls to the string
		// case, read directly as csv[0].
		if (keyFieldType == FieldType.INT)
		{
			keyType = FieldType.INT.Logic().toCSharpType(keyField.getName());
			keyExp = "int.Parse(csv[0])";
		} else if (keyFieldType == FieldType.ENUM)
		{
			keyType = keyField.getName();
			keyExp = "(" + keyType + ")" + "Enum.Parse(typeof(" + keyType + "),csv[0])";
		} else if (keyFieldType == FieldType.ExoticEnum)
		{
			keyType = keyField.getRefEnumCS();
			keyExp = "(" + keyType + ")" + "Enum.Parse(typeof(" + keyType + "),csv[0])";
		} else
		{
			keyType = FieldType.STRING.Logic().toCSharpType(keyField.getName());
			keyExp = "csv[0]";
		}

		// The book name becomes part of both the namespace and the config path.
		ISheet sheet = def.getSheet();
		String bookname = sheet.getBook().getShortName();
		if (isDirNamed)
		{
			bookname = sheet.getBook().getRawFile().getParentFile().getName();
		}
		String nsName = "CONFIG_" + bookname;
		writer.write("//Generated by ConfigCheckerWin tool. Develop by Devon.\n");
		writer.write("//Version:" + versionNum + "\n");
		writer.write("using System;\n");
		writer.write("using System.IO;\n");
		writer.write("using LitJson;\n");
		writer.write("using ConfigHelper;\n");
		writer.write("using Common;\n");
		writer.write("using LumenWorks.Framework.IO.Csv;\n");
		writer.write("using System.Collections.Generic;\n");
		writer.write("\nnamespace ");
		writer.write(nsName);
		writer.write("{\n\n");

		// Type aliases let the rest of the generated code write Dictionary and KeyValuePair
		// without repeating the key and class types.
		writer.write("using DictionaryEntry = System.Collections.DictionaryEntry;\n");
		writer.write("using AdapterSource = System.Collections.Generic.IEnumerable<Adapter>;\n");
		writer.write("using Dictionary = System.Collections.Generic.Dictionary<");
		// ENUM key types must be qualified with the class name, because the enum is nested inside
		// it.
		writeKeyFiledType(name, writer, keyFieldType, keyType);
		writer.write(",");
		writer.write(name);
		writer.write(">;\n");
		writer.write("using KeyValuePair = System.Collections.Generic.KeyValuePair<");
		writeKeyFiledType(name, writer, keyFieldType, keyType);
		writer.write(",");
		writer.write(name);
		writer.write(">;\n\n");
		writer.write("public partial class ");
		writer.write(name);
		writer.write(":MachineBase\n{\n");
		// field definitions
		for (int i = 0; i < def.getFieldCounts(); i++)
		{
			IFieldDefinition fdef = def.getField(i);
			if (fdef == null)
			{
				continue;
			}
			// Only CLIENT and ALL columns become C# fields. SERVER columns are left out.
			if (!(fdef.getProperty().getGenWay() == GenerationWay.CLIENT || fdef.getProperty().getGenWay() == GenerationWay.ALL))
			{
				continue;
			}
			FieldType fieldType = fdef.getFieldType();
			// The nested enum is written just before its field, with one constant per distinct
			// value from the enum column's data rows.
			if (fieldType == FieldType.ENUM)
			{
				genCSharpEnumDef(writer, fdef);
			}

			// Fields are readonly, so they can only be set in the generated constructors.
			writer.write("  public readonly ");
			String fieldName = fdef.getName();
			if (fieldType == FieldType.ENUM)
			{
				writer.write(fieldName);
			} else if (fieldType == FieldType.ExoticEnum)
			{
				writer.write(fdef.getRefEnumCS());
			} else
			{
				writer.write(fieldType.Logic().toCSharpType(fieldName));
			}
			writer.write(" ");
			writer.write(fieldName);
			// An in-sheet ENUM field takes the suffix so it differs from its nested enum type. An
			// exotic enum field keeps the plain name.
			if (fieldType == FieldType.ENUM)
			{
				writer.write(CheckExcelManager.EnumFieldPostfix);
			}
			writer.write("; //");
			writer.write(fdef.getDesc());
			writer.write("...\n");
		}

		writer.write("\n");
		writer.write("\t\tpublic static string[] Headers{\n");
		writer.write("\t\t\tget{\n");
		writer.write("\t\t\t\tstring[] headers = {");
		// Lists every defined field, whatever its generation way, in column order. That keeps
		// header position i equal to sheet column i for the adapter constructor.
		for (int i = 0; i < def.getFieldCounts(); i++)
		{
			IFieldDefinition fdef = def.getField(i);
			if (fdef == null)
			{
				continue;
			}
			String fieldName = fdef.getName();
			if (fdef.getFieldType() == FieldType.ENUM)
			{
				fieldName = fieldName + EnumFieldPostfix;
			}
			if (i > 0)
			{
				writer.write(",");
			}
			writer.write("\"");
			writer.write(fieldName);
			writer.write("\"");
		}
		writer.write("};\n");
		writer.write("\t\t\t\treturn headers;\n");
		writer.write("\t\t\t}\n");
		writer.write("\t\t}\n");
		writer.write("\n");
		writer.write("  private ");
		writer.write(name);
		writer.write("(CsvReader csv){\n");
		// Each client field is parsed from csv[i], where i is its sheet column index.
		for (int i = 0; i < def.getFieldCounts(); i++)
		{
			IFieldDefinition fdef = def.getField(i);
			if (fdef == null)
			{
				continue;
			}
			if (!(fdef.getProperty().getGenWay() == GenerationWay.CLIENT || fdef.getProperty().getGenWay() == GenerationWay.ALL))
			{
				continue;
			}
			writer.write("    ");
			// Writes one assignment or TryParse call for this column.
			GenerateParserExpresionForCSharpByTypeFromCSV("csv", fdef, i, writer);
			writer.write(";\n");
		}
		writer.write("  WhenConstructed();\n"); // 为所有数据结构的默认处理函数
		writer.write("  }\n\n");

		writer.write("  public ");
		writer.write(name);
		writer.write("(Adapter adapter){\n");
		writer.write("\tvar headers = Headers;\n");
		// The adapter constructor looks fields up by header name, where the CSV constructor uses
		// position.
		for (int i = 0; i < def.getFieldCounts(); i++)
		{
			IFieldDefinition fdef = def.getField(i);
			if (fdef == null)
			{
				continue;
			}
			if (!(fdef.getProperty().getGenWay() == GenerationWay.CLIENT || fdef.getProperty().getGenWay() == GenerationWay.ALL))
			{
				continue;
			}
			writer.write("    ");
			GenerateCSAdapter("headers", fdef, i, writer);
			writer.write(";\n");
		}
		// WhenConstructed
		writer.write("  WhenConstructed();\n"); // 为所有数据结构的默认处理函数
		writer.write("  }\n\n");

		// The dictionary is created only when none is loaded, so repeated Load calls keep the
		// first result.
		writer.write("\t\tpublic static void Load(AdapterSource sources){\n");
		writer.write("\t\t\tif (cfgdict == null) {\n");
		writer.write("\t\t\t   cfgdict = Create(sources);\n");
		writer.write("\t\t\t   OnDictionaryCreated.DoOnceNull();\n");
		writer.write("\t\t\t}\n");
		writer.write("\t\t}\n\n");

		writer.write("\t\tpublic static Dictionary Create(AdapterSource sources){\n");
		writer.write("\t\t\tDictionary result = new Dictionary();\n");
		writer.write("\t\t\tforeach(var item in sources){\n");
		writer.write("\t\t\t\t");
		writeKeyFiledType(name, writer, keyFieldType, keyType);
		// String keys use the non-generic getter, and all other key types read through the generic
		// one.
		if (keyFieldType == FieldType.STRING)
		{
			writer.write(" key = item.getFieldValue");
			writer.write("(\"key\");\n");
		} else
		{
			writer.write(" key = item.getFieldValue<");
			writeKeyFiledType(name, writer, keyFieldType, keyType);
			writer.write(">(\"key\");\n");
		}

		writer.write("\t\t\t\tresult.Add(key, new ");
		writer.write(name);
		writer.write("(item));\n");
		writer.write("\t\t\t}\n");
		writer.write("\t\t\treturn result;\n");
		writer.write("\t\t}\n\n");

		writer.write("\t\tpublic bool GetByFieldName<T>(string fieldName,out T value)\n");
		writer.write("\t\t{\n");
		writer.write("\t\t\tobject val;\n");
		writer.write("\t\t\tbool result = true;\n");
		// Builds an if-else chain with one case-insensitive name test per client field. The final
		// else block that follows is the fallback when no name matches.
		for (int i = 0; i < def.getFieldCounts(); i++)
		{
			IFieldDefinition fdef = def.getField(i);
			if (fdef == null)
			{
				continue;
			}
			if (!(fdef.getProperty().getGenWay() == GenerationWay.CLIENT || fdef.getProperty().getGenWay() == GenerationWay.ALL))
			{
				continue;
			}
			String fieldName = fdef.getName();
			if (fdef.getFieldType() == FieldType.ENUM)
			{
				fieldName = fieldName + EnumFieldPostfix;
			}
			writer.write("\t\t\tif (string.Compare(fieldName,\"");
			writer.write(fieldName);
			writer.write("\",true) == 0){\n");
			writer.write("\t\t\t\tval = this.");
			writer.write(fieldName);
			writer.write(";\n");
			writer.write("\t\t\t}else\n");
		}
		// This block closes the chain above. With no client fields it stands alone and always
		// runs.
		writer.write("\t\t\t{\n");
		writer.write("\t\t\t\tval = default(T);\n");
		writer.write("\t\t\t\tresult = false;\n");
		writer.write("\t\t\t}\n");
		writer.write("\t\t\ttry {\n");
		writer.write("\t\t\t\tvalue = (T)val;\n");
		writer.write("\t\t\t} catch (Exception ex) {\n");
		writer.write("\t\t\t\tvalue = default(T);\n");
		writer.write("\t\t\t\tresult = false;\n");
		writer.write("\t\t\t}\n");

		writer.write("\t\t\treturn result;\n");
		writer.write("\t\t}\n\n");

		writer.write("  private static ");
		writer.write(name);
		writer.write(" CreateFrom(CsvReader csv){\n");
		writer.write("  ");
		writer.write(name);
		writer.write(" result = new ");
		writer.write(name);
		writer.write("(csv);\n");
		writer.write("    return result;\n");
		writer.write("  }\n");

		writer.write("\n");
		// Counts records from 1. A failing record is logged with its count and first column, and
		// reading goes on.
		writer.write("\t\tprivate static void CreateByLine(CsvReader csv,Action<string[],CsvReader,int> oneLine){\n");
		writer.write("\t\t\tint rowCount = 0;\n");
		writer.write("\t\t\tcsv.MissingFieldAction = MissingFieldAction.ReplaceByNull;\n");
		writer.write("\t\t\tstring [] headers = csv.GetFieldHeaders();\n");
		writer.write("\t\t\twhile (csv.ReadNextRecord()){\n");
		writer.write("\t\t\t\trowCount++;\n");
		writer.write("\t\t\t\ttry{\n");
		writer.write("\t\t\t\t\toneLine(headers,csv,rowCount);\n");
		writer.write("\t\t\t\t}catch(System.Exception e){\n");
		writer.write("\t\t\t\t\tGameDebug.LogException(e,\"key name={1}, line = {0}\",rowCount,csv[0]);\n");
		writer.write("\t\t\t\t}\n");
		writer.write("\t\t\t}\n");
		writer.write("\t\t}\n\n");

		// Reads the named resource through the config manager and passes each record to the
		// callback. A null callback returns at once.
		writer.write("\t\tpublic static void CreateByMeta(string configName,Action<string[],CsvReader,int> oneLine){\n");
		writer.write("\t\t\tif (oneLine == null) return;\n");
		writer.write("\t\t\tConfigHelper.AutoConfigMgr.UseResouce(configName,delegate(TextReader reader) {\n");
		writer.write("\t\t\t\tCustomLoader(reader,oneLine);\n");
		writer.write("\t\t\t});\n");
		writer.write("\t\t}\n\n");

		writer.write("\t\tpublic static void CreateByMeta(Action<string[],CsvReader,int> oneLine){\n");
		writer.write("\t\t\tCreateByMeta(cfgfilename,oneLine);\n");
		writer.write("\t\t}\n\n");

		writer.write("\t\tpublic static void CustomLoader(TextReader reader,Action<string[], CsvReader, int> oneLine){\n");
		writer.write("\t\t\t\ttry{\n");
		writer.write("\t\t\t\t\tusing (CsvReader csv  = new CsvReader(reader,AutoConfigMgr.csvFileHasHeader)){\n");
		writer.write("\t\t\t\t\t\tcsv.MissingFieldAction = MissingFieldAction.ReplaceByNull;\n");
		writer.write("\t\t\t\t\t\tCreateByLine(csv,oneLine);\n");
		writer.write("\t\t\t\t\t}\n");
		writer.write("\t\t\t\t}catch(Exception e){\n");
		writer.write("\t\t\t\t\tGameDebug.LogException(e);\n");
		writer.write("\t\t\t\t}\n");
		writer.write("\t\t}\n\n");

		// Same keyed build as Create(), but from a caller-supplied reader.
		writer.write("\t\tpublic static Dictionary Create(TextReader reader){\n");
		writer.write("\t\t\t\tDictionary result = new Dictionary(");
		writer.write(String.valueOf(rowcount));
		writer.write(");\n");
		writer.write("\t\t\tCustomLoader(\n");
		writer.write("\t\t\t\treader,delegate(string[] headers, CsvReader csv, int rowCount){\n");
		writer.write("          ");
		writer.write(keyType);
		writer.write(" key = ");
		writer.write(keyExp);
		writer.write(";\n");
		writer.write("\t\t\t\tresult.Add(key, CreateFrom(csv));\n");
		writer.write("\t\t\t});\n");
		writer.write("\t\t\treturn result;\n");
		writer.write("\t\t}\n\n");

		writer.write("\t\tpublic static void Load(TextReader reader){\n");
		writer.write("\t\t\tif (cfgdict == null) {\n");
		writer.write("\t\t\t   cfgdict = Create(reader);\n");
		writer.write("\t\t\t   OnDictionaryCreated.DoOnceNull();\n");
		writer.write("\t\t\t}\n");
		writer.write("\t\t}\n\n");
		writer.write("\t\t//two predicates return false mean to skip current line\n");
		// Skips a record when the key predicate rejects its key, or when the line predicate
		// rejects the object built from it.
		writer.write("\t\tprivate static void CreateOneLine(CsvReader csv,Dictionary dict,Predicate<");
		writer.write(keyType);
		writer.write("> keyPred,Predicate<");
		writer.write(name);
		writer.write("> linePred = null){\n");
		writer.write("\t\t\t");
		writer.write(keyType);
		writer.write(" key = ");
		writer.write(keyExp);
		writer.write(";\n");
		writer.write("\t\t\tif (keyPred != null && !keyPred(key)) return;\n");
		writer.write("\t\t\tvar line = CreateFrom(csv);\n");
		writer.write("\t\t\tif (linePred != null && !linePred(line)) return;\n");
		writer.write("\t\t\tdict.Add(key,line);\n");
		writer.write("\t\t}\n");
		//CreateByFilter
		writer.write("\t\tprivate static Dictionary CreateByFilter(CsvReader csv,Dictionary dict,Predicate<");
		writer.write(keyType);
		writer.write("> keyPred,Predicate<");
		writer.write(name);
		writer.write("> linePred = null){\n");
		writer.write("\t\t\tif (keyPred == null && linePred == null) return null;\n");
		writer.write("\t\t\tDictionary result = new Dictionary();\n");
		writer.write("\t\t\tCreateByMeta(delegate(string[] headers, CsvReader lineCsv, int rowCount) {\n");
		writer.write("\t\t\t\tCreateOneLine(lineCsv,result,keyPred,linePred);\n");
		writer.write("\t\t\t});\n");
		writer.write("\t\t\treturn result;\n");
		writer.write("\t\t}\n");
		///end CreateByFilter
		writer.write("  //must be UTF-8 encoding without any headers (the first 4 lines must strip from csv)\n");
		// Reads this class's own config file and keys each record by the parsed column 0. A
		// duplicate key makes Add throw inside the record callback, where it is logged.
		writer.write("  public static Dictionary Create(){\n");
		writer.write("    Dictionary result = new Dictionary(");
		writer.write(String.valueOf(rowcount));
		writer.write(");\n");
		writer.write("    CreateByMeta(delegate(string[] headers, CsvReader csv, int rowCount) {\n");
		writer.write("          ");
		writer.write(keyType);
		writer.write(" key = ");
		writer.write(keyExp);
		writer.write(";\n");
		writer.write("          result.Add(key,CreateFrom(csv));\n");
		writer.write("    });\n");
		writer.write("    return result;\n");
		writer.write("  }\n\n");

		// The config path is built from the book name or, with isDirNamed, the directory name,
		// followed by the sheet name.
		writer.write("  public const string cfgfilename=\"Assets/Config/");
		writer.write(bookname);
		writer.write("/");
		writer.write(sheet.getName());
		writer.write(".csv\";\n");

		writer.write("  private static Dictionary cfgdict = null;\n");
		writer.write("  public static void Load(){\n");
		writer.write("\t  if (cfgdict == null) {\n");
		writer.write("\t     cfgdict = Create ();\n");
		writer.write("\t     OnDictionaryCreated.DoOnceNull();\n");
		writer.write("\t  }\n");
		writer.write("  }\n");
		// Returns the old dictionary and clears the static one, so the next access loads again.
		writer.write("  public static Dictionary UnLoad(){\n");
		writer.write("\t  Dictionary release = cfgdict;\n");
		writer.write("\t  cfgdict = null;\n");
		writer.write("\t  return release;\n");
		writer.write("  }\n\n");
		// Loads on a background task and then runs the callback, after logging any load exception.
		writer.write("  public static void LoadAsyn(Action act){\n");
		writer.write("  \tMultiTasks.UIThreadEventMgr.RunNonUITask(delegate {\n");
		writer.write("  \t\tLoad ();\n");
		writer.write("  \t},delegate(FP.Maybe<Exception> result) {\n");
		writer.write("  \t\tresult.doIfSomething(delegate(Exception arg) {\n");
		writer.write("  \t\t\tGameDebug.LogException(arg);\n");
		writer.write("  \t\t});\n");
		writer.write("  \t\tif (act != null) act();\n");
		writer.write("  \t});\n");
		writer.write("  }\n");
		// These lookups first call Load, so the first access reads the file on the calling thread.
		writer.write("  //will load synchronized (usually in UI thread) if not loaded\n");
		writer.write("  public static ");
		writer.write(name);
		writer.write(" GetByKey(");
		writeKeyFiledType(name, writer, keyFieldType, keyType);
		writer.write(" key){\n");
		writer.write("  \tLoad();\n");
		writer.write("  try{\n");
		writer.write("  \t    if (key == null) return null;\n");
		writer.write("  \t    ");
		writer.write(name);
		writer.write(" value;\n");
		writer.write("  \t    cfgdict.TryGetValue(key,out value);\n");
		writer.write("  \t    return value;\n");
		writer.write("  }catch (Exception e){\n");
		writer.write("  \tGameDebug.LogException(e);\n");
		writer.write("  \treturn null;\n");
		writer.write("  }\n");
		writer.write("  }\n");

		// GetItemByFilter
		writer.write("\n");
		writer.write("\t//will load synchronized (usually in UI thread) if not loaded\n");
		writer.write("\tpublic static IEnumerable<KeyValuePair> Get(Predicate<KeyValuePair> match){\n");
		writer.write("\t\tLoad();\n");
		writer.write("\t\ttry{\n");
		writer.write("\t\t\treturn cfgdict.Filter(match);\n");
		writer.write("\t\t}catch (Exception e){\n");
		writer.write("\t\t\tGameDebug.LogException(e);\n");
		writer.write("\t\t\treturn null;\n");
		writer.write("\t\t}\n");
		writer.write("\t}\n\n");
		// Keys
		writer.write("\t//will load synchronized (usually in UI thread) if not loaded\n");
		writer.write("\tpublic static IEnumerable<");
		writeKeyFiledType(name, writer, keyFieldType, keyType);
		writer.write("> Keys(){\n");
		writer.write("\t\tLoad();\n");
		writer.write("\t\ttry{\n");
		writer.write("\t\t\treturn cfgdict.Keys;\n");
		writer.write("\t\t}catch (Exception e){\n");
		writer.write("\t\t\tGameDebug.LogException(e);\n");
		writer.write("\t\t\treturn null;\n");
		writer.write("\t\t}\n");
		writer.write("\t}\n\n");

		// 直接获取配置的values列表
		writer.write("\t//will load synchronized (usually in UI thread) if not loaded\n");
		writer.write("\tpublic static IEnumerable<");
		writer.write(name);
		writer.write("> Values(){\n");
		writer.write("\t\tLoad();\n");
		writer.write("\t\ttry{\n");
		writer.write("\t\t\treturn cfgdict.Values;\n");
		writer.write("\t\t}catch (Exception e){\n");
		writer.write("\t\t\tGameDebug.LogException(e);\n");
		writer.write("\t\t\treturn null;\n");
		writer.write("\t\t}\n");
		writer.write("\t}\n\n");

		// The first brace closes the class and the second closes the book's namespace.
		writer.write("}\n");
		writer.write("}\n\n");

		// The controller's name joins book and sheet names, so sheets with the same name in
		// different books still get distinct controllers.
		String facName = bookname + name + "Controller";
		String qName = nsName + "." + name;
		writer.write("namespace ConfigHelper{\n");
		writer.write("\tinternal partial class ");
		writer.write(facName);
		writer.write(":ConfigController{\n");
		writer.write("\t\tpublic override void Load(){\n");
		writer.write("\t\t\t" + qName + ".Load();\n");
		writer.write("\t\t}\n");
		writer.write("\t\tpublic override void UnLoad(){\n");
		writer.write("\t\t\t" + qName + ".UnLoad();\n");
		writer.write("\t\t}\n");
		writer.write("\t\tpublic override string name {get{\n");
		writer.write("\t\t\t\treturn " + qName + ".cfgfilename;\n");
		writer.write("\t\t\t}\n");
		writer.write("\t\t}\n");
		writer.write("\t\tpublic override void CreateByMeta(string configName,Action<string[],CsvReader,int> oneLine){\n");
		writer.write("\t\t\t" + qName + ".CreateByMeta(configName,oneLine);\n");
		writer.write("\t\t}\n");
		writer.write("\t}\n");
		// A field in the partial collection class creates one controller instance per generated
		// sheet.
		writer.write("\tpublic partial class CSVConfigCollection{\n");
		writer.write("\t\t\t");
		writer.write(facName);
		writer.write(" ");
		writer.write(facName);
		writer.write("Instance = new ");
		writer.write(facName);
		writer.write("();\n");
		writer.write("\t}\n");
		writer.write("}\n");
	}

	/**
	 * Writes the key type, prefixed by the class name for ENUM keys, whose enum is nested in that
	 * class.
	 */
	private void writeKeyFiledType(String name, PrintWriter writer, FieldType keyFieldType, String keyType)
	{
		if (keyFieldType == FieldType.ENUM)
		{
			writer.write(name);
			writer.write(".");
		}
		writer.write(keyType);
	}

	/**
	 * Writes the nested enum with one constant per distinct value, in sheet order, each with a
	 * trailing comma.
	 */
	private void genCSharpEnumDef(PrintWriter writer, IFieldDefinition fdef)
	{
		String enumName = fdef.getName();
		writer.write("  public enum ");
		writer.write(enumName);
		writer.write("{//");
		writer.write(fdef.getDesc());
		writer.write("\n");
		Iterable<String> elist = fdef.getEnum();
		for (String enumval : elist)
		{
			writer.write("    ");
			writer.write(enumval);
			writer.write(",\n");
		}
		writer.write("  }\n");
	}

	/**
	 * For an in-sheet enum this writes the enum type. For an exotic enum it uses the external Java
	 * type. Both get a parser class built on valueOf and a static parser instance, and genField
	 * adds the final field. Example: exotic field "color" of type "Hue" gives HueParser,
	 * EnumParser_Hue and "private final Hue colorField".
	 */
	private void genJavaEnumDef(IWriter writer, boolean genField, IFieldDefinition fdef)
	{
		String enumName = fdef.getName();
		// Computed from the column name before enumName may be replaced, so an exotic field keeps
		// its own name plus the suffix, not the type's name.
		String fieldName = enumName + CheckExcelManager.EnumFieldPostfix;
		if (fdef.getFieldType() != FieldType.ExoticEnum)
		{
			writer.write("  public enum ");
			writer.write(enumName);
			writer.write("{//");
			writer.write(fdef.getDesc());
			writer.write("\n");
			Iterable<String> elist = fdef.getEnum();
			for (String enumval : elist)
			{
				writer.write("    ");
				writer.write(enumval);
				writer.write(",\n");
			}
			writer.write("  }\n");
		} else
		{
			enumName = fdef.getRefEnumJAVA();
		}
		// The generated parse uses valueOf, so text that is not exactly a constant name throws at
		// config load time.
		writer.write("  private static class " + enumName + "Parser implements ConvertionUtil.Parser<" + enumName + "> {\n");
		writer.write("\t\t@Override\n");
		writer.write("\t\tpublic " + enumName + " parse(String str) {\n");
		writer.write("\t\t\treturn " + enumName + ".valueOf(str);\n");
		writer.write("\t\t}\n");
		writer.write("\t}\n");
		// This instance name is what genJavaFieldInit and the key parser reference.
		writer.write("  private static ConvertionUtil.Parser<" + enumName + "> " + JavaEnumParserPrefix + enumName + " = new " + enumName
				+ "Parser();\n");
		if (genField)
		{
			writer.write("  private final ");
			writer.write(enumName);
			writer.write(" ");
			writer.write(fieldName);
			writer.write("; //");
			writer.write(fdef.getDesc());
			writer.write("\n");

		}
	}

	/**
	 * Writes one adapter assignment that reads the field by header name: a generic getter for
	 * enums, a try-get with an out parameter for non-string types, and a plain getter for strings.
	 * For example an INT field "hp" at column 3 reads headers[3].
	 */
	private void GenerateCSAdapter(String valStr, IFieldDefinition fdef, int i, PrintWriter writer)
	{
		if (i < 0)
		{
			writer.write("//WARNING: SOME ERROR EXIST, PLEASE CHECK THE CORRESPONDING EXCEL FILE");
		}
		FieldType ftype = fdef.getFieldType();
		String fname = fdef.getName();
		// keyType here is the enum type to read, which is the field name for in-sheet enums.
		String keyType = fname;
		if (ftype == FieldType.ExoticEnum)
		{
			keyType = fdef.getRefEnumCS();
		}
		// Only an in-sheet enum field carries the suffix, which matches how
		// GenerateCSharpStoreClass declares it.
		if (ftype == FieldType.ENUM || ftype == FieldType.ExoticEnum)
		{
			writer.write("this.");
			writer.write(fname);
			if (ftype == FieldType.ENUM)
			{
				writer.write(CheckExcelManager.EnumFieldPostfix);
			}
			writer.write("=");
			writer.write("adapter.getFieldValue<");
			writer.write(keyType);
			writer.write(">(");
			writer.write(valStr);
			writer.write("[");
			writer.write(String.valueOf(i));
			writer.write("])");
		} else if (ftype != FieldType.STRING)
		{
			// TryParse-style reading leaves the field at its default when the cell text does not
			// parse.
			writer.write("adapter.tryGetFieldValue<");
			writer.write(ftype.Logic().toCSharpType(fname));
			writer.write(">(");
			writer.write(valStr);
			writer.write("[");
			writer.write(String.valueOf(i));
			writer.write("],");
			writer.write("out this.");
			writer.write(fname);
			writer.write(")");
		} else
		{
			writer.write("this.");
			writer.write(fname);
			writer.write("=");
			writer.write("adapter.getFieldValue(");
			writer.write(valStr);
			writer.write("[");
			writer.write(String.valueOf(i));
			writer.write("])");
		}
	}

	/**
	 * Writes one CSV assignment by column position: Enum.Parse for enums, TryParse for other
	 * non-string types, and a direct copy for strings. For example an INT field "hp" at column 3
	 * becomes a TryParse of csv[3] into this.hp.
	 */
	void GenerateParserExpresionForCSharpByTypeFromCSV(String valStr, IFieldDefinition fdef, int i, PrintWriter writer)
	{
		if (i < 0)
		{
			writer.write("//WARNING: SOME ERROR EXIST, PLEASE CHECK THE CORRESPONDING EXCEL FILE");
		}
		FieldType ftype = fdef.getFieldType();
		String fname = fdef.getName();
		String keyType = fname;
		if (ftype == FieldType.ExoticEnum)
		{
			keyType = fdef.getRefEnumCS();
		}
		// Enum.Parse throws on unknown text. In the generated reader that failure is logged per
		// record.
		if (ftype == FieldType.ENUM || ftype == FieldType.ExoticEnum)
		{
			writer.write("this.");
			writer.write(fname);
			if (ftype == FieldType.ENUM)
			{
				writer.write(CheckExcelManager.EnumFieldPostfix);
			}
			writer.write("=");
			writer.write("(");
			writer.write(keyType);
			writer.write(")");
			writer.write("Enum.Parse(typeof(");
			writer.write(keyType);
			writer.write("),");
			writer.write(valStr);
			writer.write("[");
			writer.write(String.valueOf(i));
			writer.write("])");
		} else if (ftype != FieldType.STRING)
		{
			// TryParse does not throw on bad text. The field keeps its default value instead.
			writer.write(ftype.Logic().toCSharpType(fname));
			writer.write(".TryParse(");
			writer.write(valStr);
			writer.write("[");
			writer.write(String.valueOf(i));
			writer.write("],");
			writer.write("out this.");
			writer.write(fname);
			writer.write(")");
		} else
		{
			writer.write("this.");
			writer.write(fname);
			writer.write("=");
			writer.write(valStr);
			writer.write("[");
			writer.write(String.valueOf(i));
			writer.write("]");
		}
	}

	/**
	 * Writes the sheet's CSV and then, by generation way, its C# file, its Java class and its Java
	 * helper into one folder per book. NONE is rejected up front. A file that cannot be created
	 * throws, which skips the remaining outputs for this sheet.
	 */
	LinkedList<ICheckResult> generateCode(String parentPath, ISheet sheet, GenerationWay way)
			throws InvalidArgumentException
	{
		if (way == GenerationWay.NONE)
		{
			throw new InvalidArgumentException("Invalid generation way:" + way);
		}
		LinkedList<ICheckResult> result = new LinkedList<ICheckResult>();
		// With isDirNamed the folder takes the book's parent directory name instead of the book
		// file name.
		String bookname = sheet.getBook().getShortName();
		if (isDirNamed)
		{
			bookname = sheet.getBook().getRawFile().getParentFile().getName();
		}
		File file = null;
		String sheetName = sheet.getName();
		// CSV output is written for every way except NONE, and its errors are collected rather
		// than thrown.
		result.addAll(GenCSV(parentPath, sheet));
		String packageDir = parentPath + File.separator + bookname;
		if ((way == GenerationWay.ALL || way == GenerationWay.CLIENT))
		{
			file = new File(packageDir, sheetName + ".cs");
			file.getParentFile().mkdirs(); // make all non-existing parent directories
			// try-with-resources closes the writer even when generation throws midway.
			try (PrintWriter writer = new PrintWriter(file))
			{
				GenerateCSharpStoreClass(sheetName, sheet.getDefinition(), sheet.getRowCount(), writer);
				writer.flush();
				result.add(SimpleResult.INFO(file.getAbsoluteFile() + " generated"));
			} catch (FileNotFoundException e)
			{
				throw new InvalidArgumentException("Can not create file:" + file.getAbsolutePath());
			}
		}

		if (way == GenerationWay.ALL || way == GenerationWay.SERVER)
		{
			file = new File(packageDir, sheetName + ".java");
			file.getParentFile().mkdirs();
			try (IWriter writer = new PrintWriterWrapper(new PrintWriter(file)))
			{
				// The Java package is built from the book name and the template gets a relative
				// CSV path, for example "items/Weapon.csv".
				GenJavaCfgClass(this.templateCfgClass, "com.rw.service." + bookname + ".datamodel", sheetName, bookname + "/" + sheetName + ".csv",
						sheet.getDefinition(), writer);

				writer.flush();
				result.add(SimpleResult.INFO(file.getAbsoluteFile() + " generated"));
			} catch (FileNotFoundException e)
			{
				throw new InvalidArgumentException("Can not create file:" + file.getAbsolutePath());
			}
			// The helper goes into the folder already created for the .java file above.
			file = new File(packageDir, sheetName + "Helper.java");
			try (IWriter writer = new PrintWriterWrapper(new PrintWriter(file)))
			{
				GenJavaCfgHelper(this.templateCfgHelper, "com.rw.service." + bookname + ".datamodel", sheetName, bookname + "/" + sheetName + ".csv",
						writer);
				writer.flush();
				result.add(SimpleResult.INFO(file.getAbsoluteFile() + " generated"));
			} catch (FileNotFoundException e)
			{
				throw new InvalidArgumentException("Can not create file:" + file.getAbsolutePath());
			}

		}
		return result;
	}

	/**
	 * Generates code for every sheet of every cached book. A failure in one sheet is recorded and
	 * the rest still run. Book order follows HashMap iteration.
	 */
	public LinkedList<ICheckResult> GenerateCodeForAllLoadedExcels(final String parentPath, final GenerationWay way)
	{
		final LinkedList<ICheckResult> result = new LinkedList<ICheckResult>();
		// The anonymous consumer appends to the captured list, which is why the list is final.
		this.bookmapping.forEach(new BiConsumer<String, IBook>()
		{
			@Override
			public void accept(String key, IBook value)
			{
				for (int i = 0; i < value.getSheetCount(); i++)
				{
					try
					{
						ISheet sheet = value.getSheet(i);
						result.addAll(generateCode(parentPath, sheet, way));
					} catch (Exception e)
					{
						result.addAll(SimpleResult.CreateFromException(MSG_LEVEL.ERROR, e));
					}
				}
			}
		});
		return result;
	}

	/**
	 * Writes row 2, the field names, as the CSV header line. A sheet with three rows or fewer gets
	 * no header.
	 */
	LinkedList<ICheckResult> GenCSVHeader(ISheet sheet, CSVPrinter csvPrinter)
	{
		LinkedList<ICheckResult> result = new LinkedList<ICheckResult>();
		if (sheet.getRowCount() > 2)
		{
			IRow row = sheet.getRow(2);
			// Includes every defined column, so the header keeps sheet column positions, including
			// the comment column.
			for (int j = 0; j < row.getCellCounts(); j++)
			{
				ICell cell = row.getCell(j);
				String val = "";
				if (cell != null)
				{
					val = cell.getValue();
				}
				try
				{
					csvPrinter.print(val);
				} catch (IOException e)
				{
					e.printStackTrace();
					result.addAll(SimpleResult.CreateFromException(MSG_LEVEL.ERROR, e));
				}
			}
			try
			{
				csvPrinter.println();
			} catch (IOException e)
			{
				e.printStackTrace();
				result.addAll(SimpleResult.CreateFromException(MSG_LEVEL.ERROR, e));
			}
		}
		return result;
	}

	/**
	 * Writes one CSV line per data row from row 4 on. Deleted rows are skipped with a warning, so
	 * CSV lines do not match sheet row numbers one to one.
	 */
	LinkedList<ICheckResult> GenCSVRec(ISheet sheet, CSVPrinter csvPrinter)
	{
		LinkedList<ICheckResult> result = new LinkedList<ICheckResult>();
		for (int i = 0; i < sheet.getRowCount(); i++)
		{
			if (i < 4)
			{
				continue;
			}
			IRow row = sheet.getRow(i);
			if (row == null)
			{
				result.add(SimpleResult.WARNING("row[" + i + "] is null"));
				continue;
			}
			// The definition may be null if building it failed, and it is used to format numeric
			// cells.
			ITableDefinition fdefs = sheet.getDefinition();
			for (int j = 0; j < row.getCellCounts(); j++)
			{
				try
				{
					String formattedStr = "";
					// 备注列不导出
					if (j == CommentColumn)
					{
						csvPrinter.print(formattedStr);
						continue;
					}

					// Missing and blank cells become empty fields, so every line keeps one field
					// per defined column.
					ICell cell = row.getCell(j);
					boolean isNumType = false;
					if (cell != null && cell.getValue() != null)
					{
						// Only numeric cells, or formulas with a cached number, go through the
						// field type's formatter. Text is copied as-is.
						if (cell.getRawType() == ICell.TYPE.NUMERIC
								|| (cell.getRawType() == ICell.TYPE.FORMULA && cell.getFormulaResultType() == ICell.TYPE.NUMERIC))
						{
							String strval = cell.getValue();

							IFieldDefinition fdef = fdefs.getField(j);
							if (fdef != null && fdef.getFieldType() != null)
							{
								FieldType fty = fdef.getFieldType();
								// Formatting depends on the declared column type, not on how Excel
								// stored the number.
								formattedStr = fty.Logic().format(strval);
								isNumType = fty.isNumType();
							}

						} else
						{
							formattedStr = cell.getValue();
						}

					}
					// For a numeric field type, a formatted "0" becomes an empty field. Text cells
					// are not changed.
					if (isNumType && formattedStr.equals("0"))
					{
						formattedStr = "";
					}
					csvPrinter.print(formattedStr);
				} catch (IOException e)
				{
					result.addAll(SimpleResult.CreateFromException(MSG_LEVEL.ERROR, e));
				}
			}
			// Compared with the array length, so a trailing row that was deleted earlier is not
			// the row that skips the newline.
			if (i + 1 == sheet.getRowCount())
			{
				// 最后一行不换行
				continue;
			}
			try
			{
				csvPrinter.println();
			} catch (IOException e)
			{
				result.addAll(SimpleResult.CreateFromException(MSG_LEVEL.ERROR, e));
			}
		}
		return result;
	}

	/**
	 * Writes one sheet to the path parentPath, then the book or directory name, then the sheet
	 * name with .csv. The file is UTF-8 and overwritten. Header and record errors are collected,
	 * and an IOException adds a failure message.
	 */
	public LinkedList<ICheckResult> GenCSV(String parentPath, ISheet sheet)
	{
		String bookname = sheet.getBook().getShortName();
		if (isDirNamed)
		{
			bookname = sheet.getBook().getRawFile().getParentFile().getName();
		}
		File csvFile = new File(parentPath + File.separator + bookname, sheet.getName() + ".csv");
		System.out.println("Start Generate CSV " + csvFile.getName());
		csvFile.getParentFile().mkdirs(); // make all non-existing parent directories
		OutputStreamWriter osw;
		LinkedList<ICheckResult> result = new LinkedList<ICheckResult>();
		try
		{
			// false means the file is truncated rather than appended to.
			osw = new OutputStreamWriter(new FileOutputStream(csvFile, false), "UTF-8");
			// The default format separates by commas, quotes fields that need it, and ends lines
			// with CRLF.
			CSVPrinter csvPrinter = new CSVPrinter(osw, CSVFormat.DEFAULT);
			result.addAll(GenCSVHeader(sheet, csvPrinter));
			result.addAll(GenCSVRec(sheet, csvPrinter));
			// Closing the printer flushes it. The writer is closed after it.
			csvPrinter.close();
			osw.close();
			String msg = "Generate CSV " + csvFile.getName() + " Success";
			System.out.println(msg);
			result.add(SimpleResult.INFO(msg));
		} catch (IOException e)
		{
			String reason = "CSV " + csvFile.getName() + " Generate Progress Failed";
			System.out.println(reason);
			result.add(SimpleResult.ERROR(reason));
			result.addAll(SimpleResult.CreateFromException(MSG_LEVEL.ERROR, e));
		}
		System.out.println("Generate CSV " + csvFile.getName() + " finished");
		return result;
	}

	/**
	 * Converts each sheet in turn. A failure in one sheet, such as a null slot, is recorded and
	 * the rest still convert.
	 */
	public LinkedList<ICheckResult> GenCSV(String parentPath, IBook book)
	{
		System.out.println("Start converting Excel File:" + book.getName());
		LinkedList<ICheckResult> result = new LinkedList<ICheckResult>();
		for (int i = 0; i < book.getSheetCount(); i++)
		{
			try
			{
				result.addAll(GenCSV(parentPath, book.getSheet(i)));
			} catch (Exception e)
			{
				result.addAll(SimpleResult.CreateFromException(MSG_LEVEL.ERROR, e));
			}
		}
		System.out.println("Finish converting Excel File:" + book.getName());
		return result;
	}

	/**
	 * Reads and wraps the file without using or filling the book cache, then writes its CSVs.
	 * LoadExcel may still save normalization changes back to the source file.
	 */
	public LinkedList<ICheckResult> GenCSV(String parentPath, File excelFile)
	{
		LinkedList<ICheckResult> errResult = new LinkedList<ICheckResult>();
		InputStream is = null;
		try
		{
			is = new FileInputStream(excelFile);
			Workbook workbook = null;
			XSSFWorkbook refBook = null;

			// Same extension-first guess and fallback to the other format as Load(File).
			if (ExcelFileType.Xls.getFilter().accept(null, excelFile.getName()))
			{
				try
				{
					workbook = new HSSFWorkbook(is);
				} catch (OfficeXmlFileException e)
				{
					is.close();
					is = new FileInputStream(excelFile);
					refBook = new XSSFWorkbook(is);
					workbook = refBook;
				}
			} else
			{
				try
				{
					refBook = new XSSFWorkbook(is);
					workbook = refBook;
				} catch (POIXMLException | OLE2NotOfficeXmlFileException e)
				{
					is.close();
					is = new FileInputStream(excelFile);
					workbook = new HSSFWorkbook(is);
				}
			}
			is.close();
			// A null book means wrapping failed. Its errors are already in errResult, and no CSV
			// is written.
			IBook book = LoadExcel(excelFile, workbook, errResult, refBook);

			if (book != null)
			{
				errResult.addAll(GenCSV(parentPath, book));
			}
		} catch (Exception e)
		{
			errResult.addAll(SimpleResult.CreateFromException(MSG_LEVEL.ERROR, e));
		} finally
		{
			IOUtils.closeQuietly(is);
		}
		return errResult;
	}

	/**
	 * Converts only the files that the Xlsx filter accepts, and only in this directory, since
	 * subdirectories are skipped.
	 */
	public LinkedList<ICheckResult> GenCSVDir(String parentPath, File dir)
	{
		LinkedList<ICheckResult> errResult = new LinkedList<ICheckResult>();
		if (dir.isDirectory())
		{
			// listFiles can return null on an I/O error, and the loop does not check for it.
			File[] flist = dir.listFiles(ExcelFileType.Xlsx.getFilter());
			for (int i = 0; i < flist.length; i++)
			{
				if (!flist[i].isDirectory())
				{
					errResult.addAll(GenCSV(parentPath, flist[i]));
				}
			}
			return errResult;
		} else
		{
			errResult.add(SimpleResult.INFO(dir.getAbsolutePath() + " is not a directory"));
			return errResult;
		}
	}

	/**
	 * Clears any stop request and converts each existing regular file. A file's failure is
	 * recorded and the loop continues.
	 */
	public LinkedList<ICheckResult> GenCSV(String parentPath, Enumeration<File> fileList)
	{
		stopRunning = false;
		LinkedList<ICheckResult> result = new LinkedList<ICheckResult>();
		while (fileList.hasMoreElements())
		{
			File file = fileList.nextElement();
			if (file.exists() && !file.isDirectory())
			{
				try
				{
					result.addAll(GenCSV(parentPath, file));
				} catch (Exception e)
				{
					result.addAll(SimpleResult.CreateFromException(MSG_LEVEL.ERROR, e));
				}
			}
		}

		return result;
	}
}
