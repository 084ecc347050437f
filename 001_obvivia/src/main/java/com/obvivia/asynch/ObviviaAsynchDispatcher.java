package com.obvivia.asynch;

import com.obvivia.api.ObviviaApproveAPI;
import com.obvivia.api.ObviviaBaseAPI;
import com.obvivia.api.ObviviaCloneAPI;
import com.obvivia.api.ObviviaDeleteAPI;
import com.obvivia.api.ObviviaExtractAPI;
import com.obvivia.api.ObviviaLoadAPI;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Takes the asynchronous messages that set the server jobs going, one a line on standard input
 * ("asynchType imageId"), standing in for the database's message queue. Each job runs on its own
 * thread with one shared ProcessSynchronizer, and commits as it would in the server. A load that
 * answers -799 waits for another load in its hierarchy and is run again when a job ends. The quit
 * message waits for the running jobs and ends.
 */
public class ObviviaAsynchDispatcher
{
	/**
	 * One synchronizer is shared by every load and clone job, so jobs on different threads see
	 * each other's holds. Delete, approve and extract jobs are not given it.
	 */
	private ProcessSynchronizer synchronizer = new ProcessSynchronizer();
	/**
	 * Holds the ThreadIDs of started jobs, while waiting holds the messages of loads told to wait.
	 * Both lists are changed only under this object's lock.
	 */
	private Vector running = new Vector();
	private Vector waiting = new Vector();

	public static void main(String[] args) throws Exception
	{
		// the jobs run as the database runs them, taking its default connection
		if (System.getProperty("oracle.jserver.version") == null)
			System.setProperty("oracle.jserver.version", "stand-in");
		ObviviaAsynchDispatcher dispatcher = new ObviviaAsynchDispatcher();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null)
		{
			StringTokenizer tokens = new StringTokenizer(line);
			if (!tokens.hasMoreTokens())
				continue;
			// The first token is the message type. A token that is not a number throws
			// NumberFormatException out of main.
			BigDecimal type = new BigDecimal(tokens.nextToken());
			// A line with only a type gets id 0, as the quit message needs no id.
			BigDecimal id = new BigDecimal(tokens.hasMoreTokens() ? tokens.nextToken() : "0");
			if (!dispatcher.dispatch(new ObviviaAsynchMessageType(id, type)))
				break;
		}
		// Reached at end of input as well as on the quit message. Both cases wait for running and
		// waiting jobs.
		dispatcher.quit();
	}

	/**
	 * Starts the job a message asks for; returns false for the quit message.
	 */
	public synchronized boolean dispatch(final ObviviaAsynchMessageType _message)
	{
		// intValue drops any fraction, so a type of 3.5 is dispatched as 3.
		final int type = _message.getAsynchType().intValue();
		if (type == ObviviaAsynchMessageType.QUITMESSAGE)
			return false;
		if (type == ObviviaAsynchMessageType.ACKNOWLEDGEMESSAGE || type == ObviviaAsynchMessageType.CHECKOUTLOCKMESSAGE)
		{
			System.out.println("Message " + type + " for id " + _message.getImageId() + " acknowledged, no job to run");
			return true;
		}
		final ThreadID job = new ThreadID();
		// The job id is the message's image id, kept as a Double for the API calls.
		job.id = new Double(_message.getImageId().doubleValue());
		job.thread = new Thread(new Runnable() {
			public void run()
			{
				String[] errors = new String[1];
				double retVal = runJob(type, job, errors);
				System.out.println("Job " + job.id + " (message " + type + ") returned " + retVal
					+ (errors[0] != null ? ", error: " + errors[0] : ""));
				// a load held up by one outside this dispatcher tries again at most once a second
				try { if (retVal == -799) Thread.sleep(1000); } catch (InterruptedException e) { }
				ended(_message, job, retVal == -799);
			}
		});
		// Added under the lock before the thread starts. This way quit cannot find the list empty
		// while the job runs, and ended, which needs the same lock, finds the entry to remove.
		running.add(job);
		job.thread.start();
		return true;
	}

	/**
	 * Runs one job on the calling thread and commits its connection, as the database does when
	 * the call returns.
	 */
	private double runJob(int _type, ThreadID _job, String[] _errors)
	{
		double retVal = -1;
		ObviviaBaseAPI api = null;
		try
		{
			switch (_type)
			{
				case ObviviaAsynchMessageType.LOADMESSAGE:
					ObviviaLoadAPI loadAPI = new ObviviaLoadAPI(true);
					api = loadAPI;
					loadAPI.SetProcessSynchronizer(synchronizer);
					retVal = loadAPI.load(_job.id, _errors);
					// A load told to wait writes no result, so its row shows no outcome until the
					// rerun.
					if (retVal != -799)
						loadAPI.WriteRetValAndError(_job.id, _errors, retVal);
					break;
				case ObviviaAsynchMessageType.CLONEPRIMARYMESSAGE:
				case ObviviaAsynchMessageType.CLONECOMPONENTMESSAGE:
				case ObviviaAsynchMessageType.CLONEOVERWRITEMESSAGE:
					ObviviaCloneAPI cloneAPI = new ObviviaCloneAPI(true);
					api = cloneAPI;
					cloneAPI.SetProcessSynchronizer(synchronizer);
					if (_type == ObviviaAsynchMessageType.CLONEPRIMARYMESSAGE)
						retVal = cloneAPI.cloneAddPrimary(_job.id, _errors);
					else if (_type == ObviviaAsynchMessageType.CLONECOMPONENTMESSAGE)
						retVal = cloneAPI.cloneAddComponent(_job.id, _errors);
					else
						retVal = cloneAPI.cloneOverwrite(_job.id, _errors);
					cloneAPI.WriteRetValAndError(_job.id, _errors, retVal);
					break;
				case ObviviaAsynchMessageType.DELETEMESSAGE:
					ObviviaDeleteAPI deleteAPI = new ObviviaDeleteAPI(true);
					api = deleteAPI;
					retVal = deleteAPI.delete(_job.id, _errors);
					deleteAPI.WriteRetValAndError(_job.id, _errors, retVal);
					break;
				case ObviviaAsynchMessageType.APPROVEDESCENDANTSMESSAGE:
				case ObviviaAsynchMessageType.VALIDATEMESSAGE:
					ObviviaApproveAPI approveAPI = new ObviviaApproveAPI(true);
					api = approveAPI;
					approveAPI.setApproveId(_job.id.doubleValue());
					if (_type == ObviviaAsynchMessageType.VALIDATEMESSAGE)
						retVal = approveAPI.ValidateEntity(_job.id, _errors);
					else
						retVal = approveAPI.ApproveDescendants(_job.id, _errors);
					approveAPI.WriteRetValAndError(_job.id, _errors, retVal);
					break;
				case ObviviaAsynchMessageType.PREPARELOADMESSAGE:
				case ObviviaAsynchMessageType.EXTRACTMESSAGE:
					ObviviaLoadAPI paramsAPI = new ObviviaLoadAPI(true);
					api = paramsAPI;
					if (_type == ObviviaAsynchMessageType.EXTRACTMESSAGE)
					{
						// Extract works on the load API's connection, so the commit and close
						// below cover it too.
						retVal = new ObviviaExtractAPI(paramsAPI.connection).Extract(_job.id, _errors);
						paramsAPI.WriteRetValAndError(_job.id, _errors, retVal);
						break;
					}
					// the entity the image is loaded into, if the client named one
					String entityId = null;
					// With no parameter document, or an empty entityId, the image is prepared with
					// entity 0.
					if (paramsAPI.getDataService().RetrieveAsynchParameters(_job.id))
						entityId = paramsAPI.getDataService().GetAsynchParameterValue("entityId");
					retVal = ObviviaLoadAPI.prepareImageForLoad(_job.id, new Double(entityId != null && entityId.length() > 0 ? entityId : "0"), 0, _errors);
					break;
				default:
					_errors[0] = "No job for message type " + _type;
			}
			// (prepareImageForLoad commits and closes its own connection)
			if (api != null && api.connection != null && !api.connection.isClosed())
			{
				api.connection.commit();
				api.connection.close();
			}
		}
		catch (Exception ex)
		{
			_errors[0] = ex.toString();
			if (api != null && api.connection != null)
			{
				// Rollback and close each have their own try, so a failed rollback still closes
				// the connection. The job's error text is kept either way.
				try { if (!api.connection.isClosed()) api.connection.rollback(); } catch (Exception rollbackEx) { }
				try { api.connection.close(); } catch (Exception closeEx) { }
			}
		}
		return retVal;
	}

	/**
	 * A job has ended: a load told to wait is kept, the others waiting are run again.
	 */
	private synchronized void ended(ObviviaAsynchMessageType _message, ThreadID _job, boolean _wait)
	{
		running.remove(_job);
		// A waiting load is rerun only once no other job runs, because any of those ending
		// triggers the rerun. With none left it is rerun at once.
		if (_wait)
		{
			waiting.add(_message);
			if (!running.isEmpty())
				return;
		}
		// The list is copied and cleared before dispatching, so each queued message is dispatched
		// once. The nested dispatch call re-enters the lock this thread already holds.
		Vector again = new Vector(waiting);
		waiting.clear();
		for (int i = 0; i < again.size(); i++)
			dispatch((ObviviaAsynchMessageType)again.get(i));
		// Wakes quit. The early return above skips this, but other jobs are still running then, so
		// quit would keep waiting anyway.
		notifyAll();
	}

	/**
	 * Waits until no job runs or waits.
	 */
	public synchronized void quit() throws InterruptedException
	{
		// Rechecked after every wake, since each ended that gets this far notifies, not only the
		// last one.
		while (!running.isEmpty() || !waiting.isEmpty())
			wait();
	}
}
