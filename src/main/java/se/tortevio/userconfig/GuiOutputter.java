/*
 * Shows a run's progress in a Swing window, with a centred status title at the top, a scrolling
 * coloured log in the middle, and a progress bar with a Close button at the bottom. Message calls
 * from any thread only queue a text and colour. A single-thread timer started by the constructor
 * drains that queue every 50 ms and prints each batch on the Swing event thread. signalCompletion
 * stops the busy indicators, colours the title by outcome and enables Close; from then on both
 * Close and the window's close box hand control to the launcher's cleanUp.
 */
package se.tortevio.userconfig;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class GuiOutputter extends JFrame implements Outputter
{
	private static final long serialVersionUID = 1L;
	
	
	JPanel bottomPanel;
	JTextPane statusMessagePanel = new JTextPane();

	private static final Color COLOR_TEXTAREA = new Color(245, 245, 245);

	JTextPane textArea = new JTextPane();
	/**
	 * Range 0 to 1, so setting the value to the maximum at completion fills the bar; until then it
	 * is indeterminate.
	 */
	JProgressBar progressBar = new JProgressBar(0, 1);
	JButton quitButtonPanel;
	Launcher launcher;
	/**
	 * Shared between callers on any thread, which add, and the timer thread, which removes, hence
	 * a concurrent deque.
	 */
	private Deque<OutputMessage> messages = new LinkedBlockingDeque<OutputMessage>();

	public GuiOutputter(final Launcher launcher, final Point screenLocation, final Dimension parentFrameDimension,
			final String version, final String pudPath)
	{
		super("Pricer Upgrade (" + version + ")");
		
		this.launcher = launcher;
		setLocation(screenLocation);
		setSize(parentFrameDimension.width, parentFrameDimension.height);
		// The close box does nothing by itself; the window listener below decides what closing
		// means.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		// setting the pricer icon to JFrame
		Image im = Toolkit.getDefaultToolkit().getImage(pudPath + File.separator + "pricer-icon-32.png");
		setIconImage(im);

		statusMessagePanel.setBackground(COLOR_TEXTAREA);
		statusMessagePanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		statusMessagePanel.setEditable(false);
		statusMessagePanel.setFocusable(false);

		StyledDocument doc = statusMessagePanel.getStyledDocument();

		SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setAlignment(attributes, StyleConstants.ALIGN_CENTER);
		StyleConstants.setFontSize(attributes, 18);

		doc.setParagraphAttributes(0, doc.getLength(), attributes, false);

		JScrollPane scrollStatusPane = new JScrollPane(statusMessagePanel);
		scrollStatusPane.setPreferredSize(new Dimension(parentFrameDimension.width, 32));

		getContentPane().add(scrollStatusPane, BorderLayout.NORTH);

		textArea.setBackground(COLOR_TEXTAREA);
		textArea.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		textArea.setEditable(false);

		JScrollPane scrollPane = new JScrollPane(textArea);
		getContentPane().add(scrollPane);

		bottomPanel = new JPanel(new BorderLayout());

		progressBar.setIndeterminate(true);
		bottomPanel.setName("ProgressPanel");
		bottomPanel.add(progressBar, BorderLayout.SOUTH);
		quitButtonPanel = new JButton();
		quitButtonPanel.setText("Close");
		quitButtonPanel.setPreferredSize(new Dimension(100, 50));
		// Stays disabled until signalCompletion runs, and the window listener reads this state to
		// tell whether the run is still going.
		quitButtonPanel.setEnabled(false);
		bottomPanel.add(quitButtonPanel);
		getContentPane().add(bottomPanel, BorderLayout.SOUTH);

		// do not allow the user to shut the JFrame abruptly
		WindowListener exitListener = new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				// An enabled Close button means completion has been signalled, so closing is
				// passed to the launcher; otherwise the user only gets a wait notice.
				if (quitButtonPanel.isEnabled()) 
				{
					launcher.cleanUp(true);
				}
				else
				{
					JOptionPane.showMessageDialog(null, "Please wait for the upgrade to complete",
							"Upgrade in progress", JOptionPane.INFORMATION_MESSAGE);
				}
			}
		};
		addWindowListener(exitListener);
		setVisible(true);
		startTimer();
	}

	private void printToGuiAsync(final String line, final Color color)
	{
		// Only enqueues, so callers on worker threads never wait for the GUI; printing happens
		// later on the Swing thread.
		messages.add(new OutputMessage(line, color));
	}

	private void startTimer()
	{
		ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1);
		pool.scheduleAtFixedRate(new Runnable()
		{

			public void run()
			{
				final Deque<OutputMessage> msgs = new LinkedList<OutputMessage>();
				// At most 500 messages per 50 ms tick, up to 10,000 a second; anything beyond that
				// stays queued for the next tick.
				for (int i = 0; i < 500 && messages.size() > 0; i++)
				{
					msgs.add(messages.remove());
				}
				if (msgs.size() > 0)
				{

					try
					{
						// invokeAndWait holds the timer thread until the batch is in the text
						// pane, so batches are printed one at a time and in queue order.
						SwingUtilities.invokeAndWait(new Runnable()
						{
							public void run()
							{
								printToGui(msgs);
							}
						});
					} catch (InvocationTargetException e)
					{

					} catch (InterruptedException e)
					{

					}
				}

			}
		}, 0L, 50, TimeUnit.MILLISECONDS);
	}

	public void outputMessage(String line)
	{
		printToGuiAsync(line, Color.BLACK);
	}

	public void outputErrorMessage(String line)
	{
		printToGuiAsync(line, new Color(244, 55, 55));
	}

	private void printToGui(Collection<OutputMessage> outputMessages)
	{
		MutableAttributeSet styleSet = new SimpleAttributeSet();
		Document document = textArea.getStyledDocument();

		for (OutputMessage outputMessage: outputMessages)
		{
			String message = outputMessage.getLine();
			// A message starting with "I9999" ends this batch: it and the rest of the batch,
			// already taken off the queue, are not shown, and the caret is not moved.
			if (message.startsWith("I9999"))
			{
				return;
			}
			if (message.length() > 200)
			{
				// Text longer than 200 characters keeps its first 199 plus "...", so a
				// 250-character message shows as 202 characters.
				message = message.substring(0, 199) + "...";
			}
			// The single attribute set is reused, so its foreground is reset before each message
			// is inserted.
			StyleConstants.setForeground(styleSet, outputMessage.getColor());
			try
			{
				document.insertString(document.getLength(), message + "\n", styleSet);
			} catch (BadLocationException e)
			{
				Log.logExceptionTrace(e);
			}
		}
		// Moving the caret to the end makes the pane scroll to the newest line.
		textArea.setCaretPosition(document.getLength());
		setVisible(true);
	}

	public void setTitle(final String line)
	{
		// Replaces the whole status text; signalCompletion calls this from inside its event-thread
		// task.
		statusMessagePanel.setText(line);
	}

	public void signalCompletion(final boolean isNormalCompletion)
	{
		// All updates run later on the Swing event thread, so this may be called from a worker
		// thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				textArea.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				progressBar.setValue(progressBar.getMaximum());
				progressBar.setIndeterminate(false);

				if (!isNormalCompletion)
				{
					setTitle("Upgrade Failed");
					statusMessagePanel.setBackground(new Color(250, 210, 210));
					quitButtonPanel.setText("Close");
				} else
				{
					setTitle("Upgrade Succeeded");
					statusMessagePanel.setBackground(new Color(210, 250, 210));
					quitButtonPanel.setText("Close");
				}
				quitButtonPanel.setEnabled(true);
				// The click listener is only attached here, so Close does nothing before
				// completion; a click then hands shutdown to the launcher.
				quitButtonPanel.addMouseListener(new MouseAdapter()
				{
					@Override
					public void mouseClicked(MouseEvent e)
					{
						launcher.cleanUp(true);
					}

					@Override
					public void mouseEntered(MouseEvent e)
					{
						setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					}

					@Override
					public void mouseExited(MouseEvent e)
					{
						setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
				});
			}
		});
	}


	public void info(String message)
	{		
		this.outputMessage(message);
	}
	
	//As implemented by se.tortevio.basesupport.util.InstallConsole
	@Override
	public void error(String message)
	{		
		this.outputErrorMessage(message);
	}
}
