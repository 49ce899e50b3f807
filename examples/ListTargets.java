// The nvbapi library as a caller uses it: log on to a host, list its targets, read a view.
// Run from the top folder after the build, with the stand-in host started (README):
//   java -cp 001_mainview/target/nvbapi-2.0.0.jar examples/ListTargets.java localhost 3940 USER01 SECRET
import com.zaldetra.mainview.nvbapi.Conversation;
import com.zaldetra.mainview.nvbapi.LiveServer;
import com.zaldetra.mainview.nvbapi.ServicePoint;
import com.zaldetra.mainview.nvbapi.TabularView;

public class ListTargets {
    public static void main(String[] args) throws Exception {
        // The arguments are host, port, user ID and password, in the order of the run line above.
        LiveServer host = new LiveServer(System.out, "example", args[0], Integer.parseInt(args[1]), args[2], args[3], null);
        host.connect();
        System.out.println("Logged on to " + host.getName() + ", host level " + host.getHostLvl());
        Conversation conv = host.conversationFactory();
        ServicePoint first = null;
        for (ServicePoint sp : host.loadTargets(conv)) {
            System.out.println("Target " + sp.product + " on " + sp.system + " context " + sp.context + " (" + sp.description + ")");
            // Only the first target listed is kept for reading a view.
            first = first == null ? sp : first;
        }
        conv.close();
        // With no target there is nothing to access, so log off and stop.
        if (first == null) {
            System.out.println("No targets");
            host.disconnect();
            return;
        }
        // The view is read on a new conversation, opened after the listing one is closed.
        conv = host.conversationFactory();
        conv.access(first);
        TabularView jobs = new TabularView("JOBS", conv, false, null);
        // Rows are numbered from 1 to size() inclusive.
        for (int row = 1; row <= jobs.size(); row++) {
            System.out.println(jobs.getValue(row, "JOBNAME") + " " + jobs.getValue(row, "CPUTIME"));
        }
        conv.close();
        host.disconnect();
    }
}
