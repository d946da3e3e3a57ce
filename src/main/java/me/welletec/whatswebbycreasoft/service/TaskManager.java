/*
 * Runs BATasks, each on its own BAQueue thread, and the constructors start the work at once. In
 * sequential mode, each task gets an internal callback that starts the next index when the task
 * calls it. In concurrent mode, all tasks start together with callbacks that do nothing. The
 * second constructor starts one task the same way, without keeping a list. Exceptions while
 * starting are sent to BACrashReport.
 */
package me.welletec.whatswebbycreasoft.service;

import android.content.Context;

import java.util.List;

class TaskManager {

    private List<BATask> baTaskArray;
    private BACrashReport baCrashReport;
    private Context context;

    enum TaskType{
        SEQUENTIAL,
        CONCURRENT
    }

    /**
     * Work starts inside the constructor. A null taskType makes the enum switch throw a
     * NullPointerException.
     */
    TaskManager(Context context, List<BATask> baTaskArray, TaskType taskType) {

        this.baTaskArray = baTaskArray;
        this.context = context;

        baCrashReport = new BACrashReport(context);

        switch (taskType){
            case SEQUENTIAL:
                startSequential(0);
                break;

            case CONCURRENT:
                try{
                    // If starting one task throws, the tasks not yet started are skipped, but the
                    // threads already started keep running.
                    for (int i = 0; i < baTaskArray.size(); i++) {

                        //Callback locale per l'ascolto del risultato
                        BATask.callbackInterfaceInternal callbackResultInternal = new BATask.callbackInterfaceInternal() {
                            @Override
                            public void onResponse() {
                            }
                        };

                        //Set callback dal BATask
                        BATask baTask = baTaskArray.get(i);
                        // Set before the thread starts, so the task holds this callback when it
                        // runs.
                        baTask.callbackResultInternal = callbackResultInternal;

                        //Start task
                        new BAQueue(context, baTaskArray.get(i).getTAG(), baTask).start();
                    }
                }catch (Exception e){
                    baCrashReport.ReportHandler(e.toString());
                }
                break;
            default:

                break;
        }
    }

    /**
     * Chains tasks through callbacks. With three tasks: index 0 starts, its callback starts 1,
     * then 2, and index 3 returns at the bounds check. If a task never calls its callback, the
     * tasks after it never start.
     */
    private void startSequential(final int index){
        try{
            if(index >= baTaskArray.size()) return;

            //Callback locale per l'ascolto del risultato
            BATask.callbackInterfaceInternal callbackResultInternal = new BATask.callbackInterfaceInternal() {
                @Override
                public void onResponse() {
                    // Runs on whichever thread the task calls back from, and starts the next
                    // BAQueue from there.
                    startSequential(index+1);
                }
            };

            //Set callback dal BATask
            BATask baTask = baTaskArray.get(index);
            baTask.callbackResultInternal = callbackResultInternal;

            //Start task
            new BAQueue(context, baTaskArray.get(index).getTAG(), baTask).start();
        }catch (Exception e){
            baCrashReport.ReportHandler(e.toString());
        }
    }

    /**
     * baTaskArray stays null here, so this instance must not be used for sequential starts.
     */
    TaskManager(Context context, BATask task) {

        //Salviamo il context della chiamata
        this.context = context;

        //Chiamiamo il report de crash
        baCrashReport = new BACrashReport(context);

        try{
            //Callback locale per l'ascolto del risultato
            BATask.callbackInterfaceInternal callbackResultInternal = new BATask.callbackInterfaceInternal() {
                @Override
                public void onResponse() {
                }
            };

            //Set callback dal BATask
            task.callbackResultInternal = callbackResultInternal;

            //Start task
            new BAQueue(context, task.getTAG(), task).start();
        }catch (Exception e){
            baCrashReport.ReportHandler(e.toString());
        }

    }
}
