/*
 * Provides a Swing window where a user picks .xlsx files and an output folder, then runs checks,
 * code generation, file upgrades or CSV export on them through the CheckExcelManager singleton.
 * Those four actions each build a Task: its doTask runs on a worker thread while the modal
 * ResultDialog is open, and its stopTask runs on the event thread once that dialog closes. The
 * chosen files live in fileListData, and each of the four tasks reads them as an Enumeration.
 * Results come back as ICheckResult rows, which are added to the dialog's list model on the event
 * thread. An AtomicReference holds the running task so only one runs at a time; a request made
 * while one is running is dropped without showing anything.
 */
import com.ixvezo.util.excel.CheckExcelManager;
import com.ixvezo.util.excel.ICheckResult;
import com.ixvezo.util.excel.IDataChecker;
import com.ixvezo.util.excel.IFieldProperty;
import com.ixvezo.util.excel.SimpleResult;
import com.ixvezo.util.excel.checker.CheckerFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileFilter;

public class ConfigCheckerWin extends JFrame {

	private static final long serialVersionUID = -5128947269815393162L;

	/**
	 * Holds the task whose worker is still running, or null when idle. showAndRunTask claims it
	 * with compareAndSet and the worker's finally block releases it, so it is the single gate for
	 * all task-based buttons.
	 */
	private AtomicReference<Task> atomicTask = new AtomicReference<ConfigCheckerWin.Task>();

	/**
	 * Modal dialog reused for every run and listing: a status label, a copy button and a list of
	 * ICheckResult rows whose model is cleared before each new fill.
	 */
	class ResultDialog extends JDialog {
		private static final long serialVersionUID = -1530092616095670763L;

		private JList<ICheckResult> resultJList;
		private JScrollPane jScrollPane2;
		private JButton copyResultBtn;
		public JLabel tipLabel;

		/**
		 * Backing model of the result list. It is filled by showList, showResult and the result
		 * poster in showAndRunTask, and copyResultBtnActionPerformed reads it when building
		 * clipboard text.
		 */
		DefaultListModel<ICheckResult> resultListData;

		/**
		 * Starts task.doTask on a new thread, shows this dialog, and calls task.stopTask once the
		 * user closes it. Results arrive in the list while the dialog is open.
		 */
		public void showAndRunTask(final Task task) {
			// If another worker still holds the slot, nothing is cleared or shown. This also
			// happens right after closing a dialog whose worker has not finished, because stopTask
			// only asks the manager to stop and the slot is freed only when the worker exits.
			if (!atomicTask.compareAndSet(null, task)) {
				return;
			}
			// Clears the previous run's rows on the event thread, before any new result is added.
			resultListData.clear();
			Thread workerThread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						LinkedList<ICheckResult> result = null;
						// Any Exception thrown by doTask is turned into an error-level result
						// list, so the dialog still gets rows to show instead of the worker dying
						// silently.
						try {
							result = task.doTask();
						} catch (Exception ex) {
							result = SimpleResult
									.CreateFromException(ICheckResult.MSG_LEVEL.ERROR, ex);
						}

						final LinkedList<ICheckResult> taskResult = result;
						// Rows are added through invokeLater because DefaultListModel notifies the
						// JList, and Swing components must only be touched on the event thread.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								for (ICheckResult r : taskResult) {
									ResultDialog.this.resultListData
											.addElement(r);
								}
							}
						});
					} finally {
						// Freed in finally so the slot returns to null even if building the result
						// throws. Note that it is freed before the posted rows are actually added.
						atomicTask.set(null);
					}

				}
			});

			workerThread.start();
			// The dialog is modal (set in dialogInit), so this call blocks until the user closes
			// it. Events keep being dispatched meanwhile, which lets the posted rows appear.
			setVisible(true);
			// Runs on every close, including when the work has already finished, so stopTask must
			// tolerate being called after doTask returned.
			task.stopTask();
		}

		/**
		 * JDialog's constructors call dialogInit, so these components exist before ResultDialog's
		 * own constructor body runs. The fields have no initializers, which is what keeps these
		 * assignments from being reset after super() returns.
		 */
		@Override
		protected void dialogInit() {
			super.dialogInit();
			copyResultBtn = new JButton();
			resultJList = new JList<ICheckResult>();
			resultListData = new DefaultListModel<ICheckResult>();
			resultJList.setModel(resultListData);
			jScrollPane2 = new JScrollPane();
			jScrollPane2.setViewportView(resultJList);

			tipLabel = new JLabel();

			tipLabel.setText("未知");

			copyResultBtn.setText("复制结果");
			copyResultBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					copyResultBtnActionPerformed(evt);
				}
			});

			GroupLayout resultDialogLayout = new GroupLayout(getContentPane());
			getContentPane().setLayout(resultDialogLayout);
			resultDialogLayout
					.setHorizontalGroup(resultDialogLayout
							.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addGroup(
									resultDialogLayout
											.createSequentialGroup()
											.addGap(162, 162, 162)
											.addComponent(tipLabel)
											.addPreferredGap(
													LayoutStyle.ComponentPlacement.RELATED)
											.addComponent(copyResultBtn)
											.addContainerGap(-1,
													Short.MAX_VALUE))
							.addGroup(
									GroupLayout.Alignment.TRAILING,
									resultDialogLayout
											.createSequentialGroup()
											.addContainerGap()
											.addComponent(jScrollPane2, -1, 388,
													Short.MAX_VALUE)
											.addContainerGap()));
			resultDialogLayout
					.setVerticalGroup(resultDialogLayout
							.createParallelGroup(
									GroupLayout.Alignment.LEADING)
							.addGroup(
									resultDialogLayout
											.createSequentialGroup()
											.addContainerGap()
											.addGroup(
													resultDialogLayout
															.createParallelGroup(
																	GroupLayout.Alignment.BASELINE)
															.addComponent(
																	tipLabel)
															.addComponent(
																	copyResultBtn))
											.addGap(10, 10, 10)
											.addComponent(
													jScrollPane2,
													-1, 260, Short.MAX_VALUE)
											.addContainerGap()));

			// A fixed 400x600 size is used instead of pack(). Modality here is what makes
			// setVisible in showAndRunTask, showList and showResult block.
			setSize(400, 600);
			setModal(true);

			// Renders each row as its level and reason, coloured by level.
			resultJList.setCellRenderer(new DefaultListCellRenderer() {

				private static final long serialVersionUID = -333844981422758766L;

				@Override
				public Component getListCellRendererComponent(
						JList<?> list, Object value,
						int index, boolean isSelected, boolean cellHasFocus) {
					// Values that are not ICheckResult pass through unchanged and keep default
					// colours. A result with level ERROR and reason "x" is drawn as "ERROR: x".
					Object pass = value;
					ICheckResult chkr = null;
					if (value instanceof ICheckResult) {
						chkr = (ICheckResult) value;
						pass = chkr.getShowLevel() + ": " + chkr.getReason();
					}

					// The superclass call resets the foreground for every cell from the list and
					// selection colours. That reset stops a red or blue row from leaking its
					// colour into the next row rendered with the same component.
					Component del = super.getListCellRendererComponent(list,
							pass, index, isSelected, cellHasFocus);

					if (chkr != null) {
						// ERROR becomes red and WARNING blue, even on a selected row, since this
						// runs after the superclass colouring. Other levels keep the default.
						switch (chkr.getShowLevel()) {
						case ERROR:
							del.setForeground(Color.RED);
							break;
						case WARNING:
							del.setForeground(Color.BLUE);
							break;
						default:
							break;
						}
					}

					return del;
				}

			});
		}

		/**
		 * Fills the list directly and shows the dialog without taking the task slot. It blocks
		 * until the dialog is closed.
		 */
		public void showList(LinkedList<ICheckResult> registerCheckerNames) {
			tipLabel.setText("已加载的检查模块");
			resultListData.clear();
			for (ICheckResult checkername : registerCheckerNames) {
				resultListData.addElement(checkername);
			}
			setVisible(true);
		}

		/**
		 * Same as showList but with a different label, taking already computed results instead of
		 * running a task.
		 */
		public void showResult(LinkedList<ICheckResult> results) {
			tipLabel.setText("升级配置文件");
			resultListData.clear();
			for (ICheckResult result : results) {
				resultListData.addElement(result);
			}

			setVisible(true);
		}

	}

	/**
	 * Contract for work run by showAndRunTask. doTask runs off the event thread and returns the
	 * rows to list; stopTask runs on the event thread after the dialog closes.
	 */
	interface Task {
		void stopTask();

		LinkedList<ICheckResult> doTask();
	}

	/**
	 * Start location for the config file chooser. It moves to the last accepted file after each
	 * selection.
	 */
	private File lastCfgPath = new File(".");

	private JButton checkConfigBtn;
	private JButton chooseCodePathBtn;
	private JButton chooseConfigFileBtn;
	private JCheckBox clientChkBox;
	private JList<File> fileJList;
	private JButton reloadTemplateBtn;
	private JButton generateCodeBtn;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JScrollPane jScrollPane1;
	private JTextField outputPathText;
	private JCheckBox serverChkBox;
	private JButton showModulesBtn;
	private JButton upgradeConfigBtn;
	private JButton exportCSVBtn;
	private JCheckBox dirNamedChkBox;
	
	/**
	 * Files chosen for processing. Every task reads it through elements() from its worker thread.
	 */
	DefaultListModel<File> fileListData;
	private ResultDialog resultDialog;

	/**
	 * Creates new form ConfigCheckerWin
	 */
	public ConfigCheckerWin() {

		// Components must exist before the dialog and checkers are set up, since later handlers
		// use these fields.
		initComponents();
		resultDialog = new ResultDialog();

		// Registers every checker from CheckerFactory on the shared manager. Each construction of
		// this window registers them again.
		for (IDataChecker chk : CheckerFactory.getCheckers()) {
			CheckExcelManager.getInstance()
					.RegisterChecker(chk);
		}

	}

	/**
	 * Builds three stacked panels: file actions on top, the file list in the middle, and output
	 * path plus code-generation options at the bottom. In the GroupLayout calls, -1 means default
	 * size and Short.MAX_VALUE lets a gap or component stretch.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {

		jPanel1 = new JPanel();
		chooseConfigFileBtn = new JButton();
		checkConfigBtn = new JButton();
		showModulesBtn = new JButton();
		upgradeConfigBtn = new JButton();
		exportCSVBtn = new JButton();
		dirNamedChkBox = new JCheckBox();
		jPanel2 = new JPanel();
		jScrollPane1 = new JScrollPane();
		fileJList = new JList<File>();
		jPanel3 = new JPanel();
		serverChkBox = new JCheckBox();
		clientChkBox = new JCheckBox();
		chooseCodePathBtn = new JButton();
		generateCodeBtn = new JButton();
		outputPathText = new JTextField();
		reloadTemplateBtn = new JButton();

		// Closing this window ends the whole program, including any running worker thread.
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		setTitle("配置检查和代码生成工具v1.1 Develop by Alex");

		chooseConfigFileBtn.setText("选择文件");
		chooseConfigFileBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				chooseConfigFileBtnActionPerformed(evt);
			}
		});

		checkConfigBtn.setText("检查配置");
		checkConfigBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				checkConfigBtnActionPerformed(evt);
			}
		});

		showModulesBtn.setText("显示检查模块");
		showModulesBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				showModulesBtnActionPerformed(evt);
			}
		});

		upgradeConfigBtn.setText("升级配置文件");
		upgradeConfigBtn.setToolTipText("升级旧的配置文件，自动插入一行字段属性位于第四行。");
		upgradeConfigBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				upgradeConfigBtnActionPerformed(evt);
			}
		});

		exportCSVBtn.setText("导出CSV文件");
		exportCSVBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				exportCSVBtnActionPerformed(evt);
			}
		});

		dirNamedChkBox.setText("用文件夹做命名空间");
		dirNamedChkBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				dirNamedChkBoxActionPerformed(evt);
			}
		});

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout
				.setHorizontalGroup(jPanel1Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanel1Layout
										.createSequentialGroup()
										.addGap(26, 26, 26)
										.addComponent(dirNamedChkBox)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(chooseConfigFileBtn,
												-1, -1, Short.MAX_VALUE)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(checkConfigBtn)
										.addGap(18, 18, 18)
										.addComponent(showModulesBtn)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(upgradeConfigBtn)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(exportCSVBtn)
										.addGap(87, 87, 87)));
		jPanel1Layout
				.setVerticalGroup(jPanel1Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanel1Layout
										.createSequentialGroup()
										.addGroup(
												jPanel1Layout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																chooseConfigFileBtn)
														.addComponent(
																checkConfigBtn)
														.addComponent(
																showModulesBtn)
														.addComponent(
																upgradeConfigBtn)
														.addComponent(
																exportCSVBtn)
														.addComponent(
																dirNamedChkBox))
										.addGap(0, 0, Short.MAX_VALUE)));

		fileListData = new DefaultListModel<File>();
		fileJList.setModel(fileListData);
		jScrollPane1.setViewportView(fileJList);

		GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		jPanel2Layout
				.setHorizontalGroup(jPanel2Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanel2Layout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(jScrollPane1,
												GroupLayout.PREFERRED_SIZE,
												660, GroupLayout.PREFERRED_SIZE)
										.addContainerGap(-1, Short.MAX_VALUE)));
		jPanel2Layout
				.setVerticalGroup(jPanel2Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(jScrollPane1,
								GroupLayout.Alignment.TRAILING, -1, 449,
								Short.MAX_VALUE));

		serverChkBox.setText("服务端");

		clientChkBox.setText("客户端");

		chooseCodePathBtn.setText("选择输出文件夹");
		chooseCodePathBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				chooseCodePathBtnActionPerformed(evt);
			}
		});

		generateCodeBtn.setText("生成代码");
		generateCodeBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				generateCodeBtnActionPerformed(evt);
			}
		});

		outputPathText.setToolTipText("选择输出路径");

		reloadTemplateBtn.setText("重新加载模版");
		reloadTemplateBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				reloadTemplateBtnActionPerformed(evt);
			}
		});

		// Defaults the output path to the working directory.
		File cp = new File(".");
		String cpStr;
		// getCanonicalPath can throw IOException; the absolute path is the fallback, which may
		// still contain "." segments.
		try {
			cpStr = cp.getCanonicalPath();
		} catch (Exception e) {
			cpStr = cp.getAbsolutePath();
		}
		outputPathText.setText(cpStr);

		GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
		jPanel3.setLayout(jPanel3Layout);
		jPanel3Layout
				.setHorizontalGroup(jPanel3Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								GroupLayout.Alignment.TRAILING,
								jPanel3Layout
										.createSequentialGroup()
										.addGroup(
												jPanel3Layout
														.createParallelGroup(
																GroupLayout.Alignment.TRAILING)
														.addGroup(
																jPanel3Layout
																		.createSequentialGroup()
																		.addGap(34,
																				34,
																				34)
																		.addComponent(
																				serverChkBox)
																		.addGap(18,
																				18,
																				18)
																		.addComponent(
																				clientChkBox)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED,
																				-1,
																				Short.MAX_VALUE)
																		.addComponent(
																				reloadTemplateBtn)
																		.addGap(31,
																				31,
																				31)
																		.addComponent(
																				generateCodeBtn))
														.addGroup(
																jPanel3Layout
																		.createSequentialGroup()
																		.addContainerGap(
																				-1,
																				Short.MAX_VALUE)
																		.addComponent(
																				outputPathText,
																				GroupLayout.PREFERRED_SIZE,
																				489,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.UNRELATED)
																		.addComponent(
																				chooseCodePathBtn)))
										.addGap(14, 14, 14)));
		jPanel3Layout
				.setVerticalGroup(jPanel3Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								GroupLayout.Alignment.TRAILING,
								jPanel3Layout
										.createSequentialGroup()
										.addContainerGap(16, Short.MAX_VALUE)
										.addGroup(
												jPanel3Layout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																chooseCodePathBtn)
														.addComponent(
																outputPathText,
																GroupLayout.PREFERRED_SIZE,
																-1,
																GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												jPanel3Layout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																serverChkBox)
														.addComponent(
																clientChkBox)
														.addComponent(
																generateCodeBtn)
														.addComponent(
																reloadTemplateBtn))
										.addGap(21, 21, 21)));

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						GroupLayout.Alignment.TRAILING,
						layout.createSequentialGroup()
								.addContainerGap(-1, Short.MAX_VALUE)
								.addGroup(
										layout.createParallelGroup(
												GroupLayout.Alignment.LEADING)
												.addComponent(jPanel1,
														GroupLayout.PREFERRED_SIZE,
														-1,
														GroupLayout.PREFERRED_SIZE)
												.addGroup(
														layout.createSequentialGroup()
																.addGap(6, 6, 6)
																.addGroup(
																		layout.createParallelGroup(
																				GroupLayout.Alignment.LEADING)
																				.addComponent(
																						jPanel3,
																						GroupLayout.PREFERRED_SIZE,
																						-1,
																						GroupLayout.PREFERRED_SIZE)
																				.addComponent(
																						jPanel2,
																						GroupLayout.PREFERRED_SIZE,
																						-1,
																						GroupLayout.PREFERRED_SIZE))))
								.addGap(20, 20, 20)));
		layout.setVerticalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(jPanel1,
										GroupLayout.PREFERRED_SIZE, -1,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jPanel2,
										GroupLayout.PREFERRED_SIZE, -1,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(jPanel3,
										GroupLayout.PREFERRED_SIZE, -1,
										GroupLayout.PREFERRED_SIZE)
								.addContainerGap(-1, Short.MAX_VALUE)));

		pack();
	}

	/**
	 * Lets the user pick several .xlsx files. The list is replaced only when at least one file is
	 * approved.
	 */
	private void chooseConfigFileBtnActionPerformed(ActionEvent evt) {
		JFileChooser jFileChooser = new JFileChooser(lastCfgPath);
		jFileChooser.setMultiSelectionEnabled(true);
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		jFileChooser.setFileFilter(new FileFilter() {

			@Override
			public String getDescription() {
				return "Excel文件(*.xlsx)";
			}

			@Override
			public boolean accept(File f) {
				// Directories must pass the filter, or the user could not navigate into folders.
				if (f.isDirectory()) {
					return true;
				}

				// Delegates the file test to the manager's xlsx filter, passing the parent
				// directory and the file name separately.
				return CheckExcelManager.ExcelFileType.Xlsx.getFilter().accept(f.getParentFile(),
						f.getName());
			}
		});

		// A cancelled chooser, or one with nothing selected, leaves the current file list as it
		// was instead of clearing it; files highlighted before a cancel are not taken.
		if (jFileChooser.showDialog(new JLabel(), "选择") != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File[] fileList = jFileChooser.getSelectedFiles();
		if (fileList.length == 0) {
			return;
		}

		// Old entries are dropped only now, after a non-empty approved selection. Anything that is
		// not a regular file is skipped.
		fileListData.clear();
		for (File file : fileList) {
			if (file.isFile()) {
				fileListData.addElement(file);
				// The chooser is later opened with this file; JFileChooser uses the parent when
				// given a non-directory, so the next dialog starts in the last file's folder.
				lastCfgPath = file;
			}

		}
	}

	/**
	 * Runs all registered checks on the chosen files. An empty file list does nothing and shows no
	 * dialog.
	 */
	private void checkConfigBtnActionPerformed(ActionEvent evt) {
		if (fileListData.getSize() <= 0) {
			return;
		}

		resultDialog.showAndRunTask(new Task() {

			@Override
			public void stopTask() {
				resultDialog.tipLabel.setText("停止中...");
				CheckExcelManager.getInstance().stopRunning();

			}

			@Override
			public LinkedList<ICheckResult> doTask() {
				resultDialog.tipLabel.setText("运行中...");

				CheckExcelManager chkmgr = CheckExcelManager.getInstance();
				// Cleared first so each run works only on the files loaded now, not on workbooks
				// left from an earlier action.
				chkmgr.clearLoadedExcels();
				LinkedList<ICheckResult> result = chkmgr
						.Check(fileListData.elements());
				resultDialog.tipLabel.setText("运行完毕");

				return result;
			}
		});
	}

	/**
	 * Opens a folder chooser starting at the current output path when that is an existing
	 * directory, otherwise at ".". Cancelling leaves the text unchanged.
	 */
	private void chooseCodePathBtnActionPerformed(ActionEvent evt) {

		File oldpath = new File(outputPathText.getText());
		String initPath = ".";
		if (oldpath.exists() && oldpath.isDirectory()) {
			initPath = outputPathText.getText();
		}
		JFileChooser jFileChooser = new JFileChooser(initPath);
		jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (jFileChooser.showDialog(new JLabel(), "选择") != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = jFileChooser.getSelectedFile();
		if (file != null) {
			outputPathText.setText(file.getAbsolutePath());
		}

	}

	/**
	 * The output path must be an existing directory, or nothing happens.
	 */
	private void generateCodeBtnActionPerformed(ActionEvent evt) {
		File file = new File(outputPathText.getText());
		if (!file.exists() || !file.isDirectory()) {
			return;
		}

		// Declared final so the anonymous Task below can capture it.
		final IFieldProperty.GenerationWay way;
		// Both boxes give ALL, server only gives SERVER, client only gives CLIENT; with neither
		// box ticked the method returns without running anything.
		if (serverChkBox.isSelected() && clientChkBox.isSelected()) {
			way = IFieldProperty.GenerationWay.ALL;
		} else if (serverChkBox.isSelected() && !clientChkBox.isSelected()) {
			way = IFieldProperty.GenerationWay.SERVER;
		} else if (!serverChkBox.isSelected() && clientChkBox.isSelected()) {
			way = IFieldProperty.GenerationWay.CLIENT;
		} else {
			return;
		}

		resultDialog.showAndRunTask(new Task() {

			@Override
			public void stopTask() {
				resultDialog.tipLabel.setText("停止中...");
				CheckExcelManager.getInstance().stopRunning();

			}

			@Override
			public LinkedList<ICheckResult> doTask() {
				resultDialog.tipLabel.setText("运行中...");
				CheckExcelManager chkmgr = CheckExcelManager.getInstance();
				chkmgr.clearLoadedExcels();
				// Load results come first, then generation results are appended to the same list,
				// so load problems appear above generation output. The output path text is read
				// when the worker runs, not when the button was pressed.
				LinkedList<ICheckResult> result = chkmgr.Load(fileListData
						.elements());
				result.addAll(chkmgr.GenerateCodeForAllLoadedExcels(
						outputPathText.getText(), way));
				resultDialog.tipLabel.setText("运行完毕");
				return result;
			}
		});

	}

	/**
	 * Wraps each registered checker name in an info-level result so the shared dialog can list it.
	 */
	private void showModulesBtnActionPerformed(ActionEvent evt) {
		LinkedList<String> chks = CheckExcelManager.getInstance()
				.getRegisterCheckerNames();

		LinkedList<ICheckResult> r = new LinkedList<ICheckResult>();
		for (String name : chks) {
			r.add(SimpleResult.INFO(name));
		}

		resultDialog.showList(r);
	}

	/**
	 * Unlike the check and export actions, this one runs even with an empty file list; the manager
	 * then receives an empty Enumeration.
	 */
	private void upgradeConfigBtnActionPerformed(ActionEvent evt) {
		resultDialog.showAndRunTask(new Task() {

			@Override
			public void stopTask() {
				resultDialog.tipLabel.setText("停止中...");
				CheckExcelManager.getInstance().stopRunning();

			}

			@Override
			public LinkedList<ICheckResult> doTask() {
				resultDialog.tipLabel.setText("升级中...");
				CheckExcelManager chkmgr = CheckExcelManager.getInstance();
				chkmgr.clearLoadedExcels();
				LinkedList<ICheckResult> result = chkmgr.UpgradeBooks(fileListData.elements());
				resultDialog.tipLabel.setText("升级完毕");
				return result;
			}
		});
	}

	/**
	 * Requires an existing output directory, as code generation does, but does not check whether
	 * any files are chosen.
	 */
	private void exportCSVBtnActionPerformed(ActionEvent evt) {
		File file = new File(outputPathText.getText());
		if (!file.exists() || !file.isDirectory()) {
			return;
		}

		resultDialog.showAndRunTask(new Task() {

			@Override
			public void stopTask() {
				resultDialog.tipLabel.setText("停止中...");
				CheckExcelManager.getInstance().stopRunning();
			}

			@Override
			public LinkedList<ICheckResult> doTask() {
				resultDialog.tipLabel.setText("导出中...");
				CheckExcelManager chkmgr = CheckExcelManager.getInstance();
				chkmgr.clearLoadedExcels();
				LinkedList<ICheckResult> result = chkmgr.GenCSV(outputPathText.getText(), fileListData.elements());
				resultDialog.tipLabel.setText("导出CSV完毕");
				
				return result;
			}

		});
	}

	/**
	 * Pushes the checkbox state to the manager on every toggle. Tasks started later use the
	 * setting held there, not the checkbox.
	 */
	private void dirNamedChkBoxActionPerformed(ActionEvent evt) {
		CheckExcelManager chkmgr = CheckExcelManager.getInstance();
		chkmgr.SetDirNamed(dirNamedChkBox.isSelected());
	}

	/**
	 * Copies only the reasons, one per line, each followed by a newline; levels shown in the list
	 * are left out. Rows with reasons "a" and "b" give "a\nb\n", and an empty list copies an empty
	 * string.
	 */
	private void copyResultBtnActionPerformed(ActionEvent evt) {
		// 获取系统剪贴板
		Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();

		StringBuilder builder = new StringBuilder();

		Enumeration<ICheckResult> row = resultDialog.resultListData.elements();
		while (row.hasMoreElements()) {
			builder.append(row.nextElement().getReason()).append("\n");
		}

		Transferable contents = new StringSelection(builder.toString());
		// 将内容将成 剪贴板的文本
		clip.setContents(contents, null);
	}

	/**
	 * Asks the manager to reload templates right away on the event thread, outside the task slot,
	 * so it can run while no dialog is open.
	 */
	private void reloadTemplateBtnActionPerformed(ActionEvent evt) {
		CheckExcelManager chkmgr = CheckExcelManager.getInstance();
		chkmgr.ReloadAllTemplates();
	}

	/**
	 * Chooses the look and feel before any component is created, then builds the window on the
	 * event thread.
	 */
	public static void main(String args[]) {
		try {
			for (UIManager.LookAndFeelInfo info : UIManager
					.getInstalledLookAndFeels()) {
				// Matched by display name; if Nimbus is not installed the loop ends and the
				// default look and feel stays.
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (ClassNotFoundException ex) {
			// Each failure is only logged, and startup continues with whatever look and feel is
			// active.
			Logger.getLogger(ConfigCheckerWin.class.getName()).log(
					Level.SEVERE, null, ex);
		} catch (InstantiationException ex) {
			Logger.getLogger(ConfigCheckerWin.class.getName()).log(
					Level.SEVERE, null, ex);
		} catch (IllegalAccessException ex) {
			Logger.getLogger(ConfigCheckerWin.class.getName()).log(
					Level.SEVERE, null, ex);
		} catch (UnsupportedLookAndFeelException ex) {
			Logger.getLogger(ConfigCheckerWin.class.getName()).log(
					Level.SEVERE, null, ex);
		}

		// The window is created inside invokeLater so all Swing construction happens on the event
		// thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new ConfigCheckerWin().setVisible(true);
			}
		});
	}

}
