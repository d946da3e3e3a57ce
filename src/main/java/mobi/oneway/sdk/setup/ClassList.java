package mobi.oneway.sdk.setup;

/** The port classes that init hands to ServiceRegistry. */
public class ClassList {
    private Class[] classes = new Class[0];

    public Class[] getClasses() {
        return classes;
    }

    public void setClasses(Class[] classes) {
        this.classes = classes;
    }
}
