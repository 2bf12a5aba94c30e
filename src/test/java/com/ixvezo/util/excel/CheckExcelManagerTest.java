/*
 * End-to-end tests for the shared CheckExcelManager singleton. Each test writes small .xlsx books
 * into a temporary folder, drives checking, CSV export, loading and lookup, old-book upgrade or
 * code generation through the manager, and then asserts on the result rows or on the files
 * written. Checkers are registered once for the class, as the window would do it, and loaded books
 * are cleared before each test because the singleton keeps them between tests. The books use four
 * header rows of label, type, name and generation property, with data from row index 4.
 */
package com.ixvezo.util.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.tools.ToolProvider;

import org.apache.commons.csv.CSVFormat;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixvezo.util.excel.CheckExcelManager.ExcelFileType;
import com.ixvezo.util.excel.ICheckResult.MSG_LEVEL;
import com.ixvezo.util.excel.IFieldProperty.GenerationWay;
import com.ixvezo.util.excel.checker.CheckerFactory;
import com.ixvezo.util.excel.checker.FieldTypeChecker;

class CheckExcelManagerTest
{
	/**
	 * Row 0 of each generated sheet holds one label per column, in the same column order as the
	 * arrays below.
	 */
	static final Object[] DESC = { "编号", "备注", "名称", "比率", "服务端", "客户端" };
	/**
	 * Row 1 holds the field types that values are tested against; the INT and FLOAT columns make
	 * bad text detectable.
	 */
	static final Object[] TYPES = { "INT", "STRING", "STRING", "FLOAT", "INT", "INT" };
	/**
	 * Row 2 holds the field names, which become the CSV header and the generated member names.
	 */
	static final Object[] NAMES = { "id", "comment", "name", "rate", "srv", "cli" };
	/**
	 * Row 3: 'comment' is None, so it is kept out of generated code; 'srv' is Server-only and
	 * 'cli' is Client-only.
	 */
	static final Object[] PROPS = { "All", "None", "All", "All", "Server", "Client" };
	/**
	 * The expected CSV header keeps all six names, including the None column.
	 */
	static final String HEADER = "id,comment,name,rate,srv,cli";

	/**
	 * This is the same instance in every test, so any state set on it persists between tests.
	 */
	final CheckExcelManager mgr = CheckExcelManager.getInstance();

	@TempDir
	File tmp;

	/**
	 * Runs once per class, so the module list holds exactly the factory's checkers, as
	 * moduleListNamesEachRegisteredCheckerOnce expects.
	 */
	@BeforeAll
	static void registerAsTheWindowDoes()
	{
		for (IDataChecker chk : CheckerFactory.getCheckers())
		{
			CheckExcelManager.getInstance().RegisterChecker(chk);
		}
	}

	@BeforeEach
	void clear()
	{
		// Drops the books loaded by the previous test, so lookups and checks see only this test's
		// files.
		mgr.clearLoadedExcels();
	}

	/** Writes sheet "Item"; a null row is left out, a String is a text cell, a Number a numeric one. */
	static File book(File dir, String name, Object[]... rows) throws IOException
	{
		// mkdirs lets callers name a subfolder that does not exist yet, such as tmp/books.
		dir.mkdirs();
		File file = new File(dir, name);
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream os = new FileOutputStream(file))
		{
			Sheet sheet = wb.createSheet("Item");
			// Array index r becomes sheet row r, so a null entry leaves that row absent and the
			// rows after it keep their numbers.
			for (int r = 0; r < rows.length; r++)
			{
				if (rows[r] == null)
				{
					continue;
				}
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++)
				{
					// POI numeric cells hold doubles, so 7 is stored as 7.0; the export test
					// depends on this.
					if (rows[r][c] instanceof Number)
					{
						row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
					} else if (rows[r][c] != null)
					{
						row.createCell(c).setCellValue((String) rows[r][c]);
					}
				}
			}
			wb.write(os);
		}
		return file;
	}

	static File newBook(File dir, String name, Object[]... data) throws IOException
	{
		// Four header rows plus the data; for example, two items give a six-row array with data at
		// indexes 4 and 5.
		Object[][] rows = new Object[4 + data.length][];
		rows[0] = DESC;
		rows[1] = TYPES;
		rows[2] = NAMES;
		rows[3] = PROPS;
		System.arraycopy(data, 0, rows, 4, data.length);
		return book(dir, name, rows);
	}

	static Object[] item(String id, String name, Object rate)
	{
		// The comment and server/client values are fixed; only id, name and rate vary, and rate
		// may be a number, text or null.
		return new Object[] { id, "note", name, rate, "7", "8" };
	}

	static List<String> reasons(LinkedList<ICheckResult> results, MSG_LEVEL level)
	{
		// Reasons keep their original order, so errors can be picked out by position.
		return results.stream().filter(r -> r.getShowLevel() == level).map(ICheckResult::getReason).collect(Collectors.toList());
	}

	static List<String> lines(File file) throws IOException
	{
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
	}

	@Test
	void checkReportsBadValuesWithTheirCells() throws IOException
	{
		// Row 5 is valid, while row 6 has text in its INT and FLOAT columns, so exactly two errors
		// come out, A6 before D6 by column order.
		File bad = newBook(tmp, "bad.xlsx", item("1001", "sword", 2.5), item("abc", "shield", "x1.5"));
		List<String> errors = reasons(mgr.Check(Collections.enumeration(Arrays.asList(bad))), MSG_LEVEL.ERROR);
		assertEquals(2, errors.size(), errors.toString());
		assertTrue(errors.get(0).contains("cell[A6] value[abc] is not a valid INT"), errors.get(0));
		assertTrue(errors.get(1).contains("cell[D6] value[x1.5] is not a valid FLOAT"), errors.get(1));
		// The book is named by its short name, without the extension.
		assertTrue(errors.get(1).contains("book[bad] sheet[Item]"), errors.get(1));

		mgr.clearLoadedExcels();
		// Blank cells after the id must produce no error, because empty values are skipped.
		File clean = newBook(tmp, "clean.xlsx", item("1001", "sword", 2.5), new Object[] { "1002", null, null, null, null, null });
		assertEquals(List.of(), reasons(mgr.Check(Collections.enumeration(Arrays.asList(clean))), MSG_LEVEL.ERROR));

		mgr.clearLoadedExcels();
		// A three-column book with a BOOL field: TRUE and false both pass, so 'yes' at C6 is the
		// only error.
		File flags = book(tmp, "flags.xlsx", new Object[] { "编号", "备注", "开关" }, new Object[] { "INT", "STRING", "BOOL" },
				new Object[] { "id", "comment", "on" }, new Object[] { "All", "None", "All" }, new Object[] { "1", null, "TRUE" },
				new Object[] { "2", null, "yes" }, new Object[] { "3", null, "false" });
		assertEquals(List.of("book[flags] sheet[Item] cell[C6] value[yes] is not a valid BOOL"),
				reasons(mgr.Check(Collections.enumeration(Arrays.asList(flags))), MSG_LEVEL.ERROR));
	}

	@Test
	void moduleListNamesEachRegisteredCheckerOnce()
	{
		// Each entry is 'description:canonical class name', one per registered checker.
		assertEquals(List.of(new FieldTypeChecker().getDescription() + ":" + FieldTypeChecker.class.getCanonicalName()),
				mgr.getRegisterCheckerNames());
	}

	@Test
	void exportsCsvFromFilesAndFromDirectory() throws IOException
	{
		File dir = new File(tmp, "books");
		// numeric cells: an INT is cut at the dot, a zero in a number column is left blank
		newBook(dir, "cfg.xlsx", new Object[] { "1001", "note", "sword", 2.5, 7, null }, new Object[] { "1002", null, "shield", 0, 0, "9" });
		// The comment column comes out empty even when it is filled, matching its None property.
		List<String> expected = List.of(HEADER, "1001,,sword,2.5,7,", "1002,,shield,,,9");

		File out1 = new File(tmp, "out1");
		// Output goes to <out>/<book name without extension>/<sheet>.csv.
		mgr.GenCSV(out1.getPath(), Collections.enumeration(Arrays.asList(new File(dir, "cfg.xlsx"))));
		assertEquals(expected, lines(new File(out1, "cfg/Item.csv")));

		File out2 = new File(tmp, "out2");
		// The folder variant returns result rows; having no ERROR rows means every book there was
		// converted.
		assertEquals(List.of(), reasons(mgr.GenCSVDir(out2.getPath(), dir), MSG_LEVEL.ERROR));
		assertEquals(expected, lines(new File(out2, "cfg/Item.csv")));
	}

	@Test
	void loadsByNameAndDirectoryAndFindsValues() throws IOException
	{
		File dir = new File(tmp, "books");
		File file = newBook(dir, "cfg.xlsx", item("1001", "sword", 2.5));
		// Loaded books are looked up by file name with the extension, unlike the short name used
		// in error text.
		mgr.Load(new String[] { file.getPath() });
		assertTrue(mgr.checkExists("cfg.xlsx", "Item", "name", "sword"));
		assertFalse(mgr.checkExists("cfg.xlsx", "Item", "name", "axe"));

		mgr.clearLoadedExcels();
		mgr.LoadDir(dir.getPath(), false, ExcelFileType.Xlsx);
		assertTrue(mgr.checkExists("cfg.xlsx", "Item", "id", "1001"));
	}

	@Test
	void generationWayParseRules()
	{
		assertEquals(GenerationWay.ALL, GenerationWay.parse("All"));
		assertEquals(GenerationWay.SERVER, GenerationWay.parse("server"));
		assertEquals(GenerationWay.NONE, GenerationWay.parse(null));
		assertEquals(GenerationWay.NONE, GenerationWay.parse(" "));
		assertThrows(IllegalArgumentException.class, () -> GenerationWay.parse("1001"));
	}

	@Test
	void upgradeInsertsThePropertyRowOnce() throws IOException
	{
		// Old layout: three header rows, with data starting at index 3.
		File old = book(tmp, "old.xlsx", DESC, TYPES, NAMES, item("1001", "sword", 2.5), item("1002", "shield", 1.5));
		// A successful save is reported as an INFO row that names the absolute path.
		List<String> saved = reasons(mgr.UpgradeBooks(Collections.enumeration(Arrays.asList(old))), MSG_LEVEL.INFO);
		assertTrue(saved.contains("book[" + old.getAbsolutePath() + "] is saved"), saved.toString());
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(old)))
		{
			Row props = wb.getSheetAt(0).getRow(3);
			for (int c = 0; c < NAMES.length; c++)
			{
				// The upgrade fills in defaults: the first two columns, id and comment here, get
				// None and the rest get All.
				assertEquals(c < 2 ? "None" : "All", props.getCell(c).getStringCellValue());
			}
			// The data rows have moved down one row to make room for the property row.
			assertEquals("1001", wb.getSheetAt(0).getRow(4).getCell(0).getStringCellValue());
			assertEquals("1002", wb.getSheetAt(0).getRow(5).getCell(0).getStringCellValue());
		}

		mgr.clearLoadedExcels();
		// The bytes are taken before the second run; if they are unchanged afterwards, the
		// upgraded book was recognised and not written again.
		byte[] before = Files.readAllBytes(old.toPath());
		List<String> again = reasons(mgr.UpgradeBooks(Collections.enumeration(Arrays.asList(old))), MSG_LEVEL.INFO);
		assertFalse(again.stream().anyMatch(r -> r.endsWith("is saved")), again.toString());
		assertTrue(Arrays.equals(before, Files.readAllBytes(old.toPath())));
	}

	@Test
	void rowsBelowAGapAreKept() throws IOException
	{
		// new Object[0] creates an empty row at index 5; export and lookup must carry on past it
		// to rows 6 and 7.
		File gapped = newBook(tmp, "gap.xlsx", item("1", "a1", 1.5), new Object[0], item("3", "a3", 1.5), item("4", "a4", 1.5));
		File out = new File(tmp, "out");
		mgr.GenCSV(out.getPath(), Collections.enumeration(Arrays.asList(gapped)));
		assertEquals(List.of(HEADER, "1,,a1,1.5,7,8", "3,,a3,1.5,7,8", "4,,a4,1.5,7,8"), lines(new File(out, "gap/Item.csv")));
		mgr.Load(new String[] { gapped.getPath() });
		assertTrue(mgr.checkExists("gap.xlsx", "Item", "name", "a4"));

		// The null leaves row index 5 absent; after the upgrade shifts everything down, the gap
		// must sit at index 6, with ids 6 and 7 below it.
		File old = book(tmp, "oldgap.xlsx", DESC, TYPES, NAMES, item("3", "r3", 1.5), item("4", "r4", 1.5), null, item("6", "r6", 1.5),
				item("7", "r7", 1.5));
		mgr.UpgradeBooks(Collections.enumeration(Arrays.asList(old)));
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(old)))
		{
			Sheet sheet = wb.getSheetAt(0);
			String[] ids = { "3", "4", null, "6", "7" };
			for (int i = 0; i < ids.length; i++)
			{
				Row row = sheet.getRow(4 + i);
				assertEquals(ids[i], row == null ? null : row.getCell(0).getStringCellValue());
			}
		}
	}

	@Test
	void generatesCompilingJavaAndCSharpForBothSides() throws Exception
	{
		// The second item has no rate, so its generated getter must fall back to 0.
		File file = newBook(new File(tmp, "proj"), "cfg.xlsx", item("1001", "sword", 2.5), item("1002", "shield", null));
		File out = new File(tmp, "out");
		mgr.Load(new String[] { file.getPath() });
		// GenerationWay.ALL produces both the Java and C# sources plus the CSV in one run.
		LinkedList<ICheckResult> results = mgr.GenerateCodeForAllLoadedExcels(out.getPath(), GenerationWay.ALL);
		assertEquals(List.of(), reasons(results, MSG_LEVEL.ERROR));
		File pkg = new File(out, "cfg");
		assertTrue(new File(pkg, "Item.csv").isFile());
		String java = Files.readString(new File(pkg, "Item.java").toPath());
		String cs = Files.readString(new File(pkg, "Item.cs").toPath());
		for (String field : new String[] { "id", "name", "rate", "srv" })
		{
			// The leading space and trailing semicolon match a member declaration ending in the
			// field name.
			assertTrue(java.contains(" " + field + ";"), field);
		}
		// The Java side leaves out both the None column and the client-only column.
		assertFalse(java.contains("comment") || java.contains("cli"), java);
		// The C# side has the client-only cli and lacks the server-only srv.
		assertTrue(cs.contains(" cli;") && !cs.contains("srv;"), cs);

		// the pair compiles against commons-csv, and the helper loads the CSV of the same run
		File classes = new File(tmp, "classes");
		// The path of the commons-csv jar on the test class path, which the generated helper needs
		// to compile.
		String csvJar = new File(CSVFormat.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// An exit code of 0 means both generated files compiled without errors.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), "-cp", csvJar,
				new File(pkg, "Item.java").getPath(), new File(pkg, "ItemHelper.java").getPath()));
		// The output folder is on the class path, so the helper can reach the CSV written in the
		// same run.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL(), out.toURI().toURL() }, getClass().getClassLoader()))
		{
			Class<?> helper = loader.loadClass("com.rw.service.cfg.datamodel.ItemHelper");
			// getAll is static and keyed by the id text, so '1001' finds the sword.
			Map<?, ?> all = (Map<?, ?>) helper.getMethod("getAll").invoke(null);
			assertEquals(2, all.size());
			Object sword = all.get("1001");
			Method getter = sword.getClass().getMethod("getRate");
			assertEquals(2.5f, getter.invoke(sword));
			// The missing rate reads back as 0f.
			assertEquals(0f, getter.invoke(all.get("1002")));
			assertEquals("sword", sword.getClass().getMethod("getName").invoke(sword));
		}

		// With folder naming on, output goes under the book's folder name, proj, instead of the
		// book name, cfg.
		mgr.SetDirNamed(true);
		try
		{
			mgr.GenerateCodeForAllLoadedExcels(out.getPath(), GenerationWay.ALL);
			assertTrue(new File(out, "proj/ItemHelper.java").isFile());
		} finally
		{
			// Reset in finally, because the singleton would otherwise carry the setting into later
			// tests.
			mgr.SetDirNamed(false);
		}
	}
}
