package com.obnefen.eas.web.management;

import com.obnefen.eas.api.management.servermodel.AbstractStats;
import com.obnefen.eas.api.management.util.StatisticImpl;
import com.obnefen.eas.api.management.util.TimeStatisticImpl;
import com.obnefen.eas.api.metamodel.WebComponent;

import javax.management.j2ee.statistics.ServletStats;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.TimeStatistic;

public class ServletMOStats extends AbstractStats implements ServletStats {

    /**
     * Transient: a deserialized copy has no component, so update() can only sample on the instance
     * that was built with one.
     */
    protected transient WebComponent servletComponent;
    protected TimeStatisticImpl serviceTime;

    /**
     * Creates a new ServletMOStats
     *
     * @param servletComponent The servlet component to obtain stats from.
     */
    public ServletMOStats(WebComponent servletComponent) {
        this.servletComponent = servletComponent;
        serviceTime = new TimeStatisticImpl();
        serviceTime.setName("ServiceTime");
        serviceTime.setDescription("The amount of time spent in the Servlet.service() method");
        // These are parallel arrays: the name at each index must describe the statistic at the
        // same index.
        statisticNames = new String[]{"ServiceTime"};
        statistics = new Statistic[]{serviceTime};
    }

    /**
     * Get the servlet's service() method time
     *
     * @return Statistic time taken/invocations
     */
    public TimeStatistic getServiceTime() {
        return serviceTime;
    }

    /**
     * Update the statistics by sampling the servlet component.
     */
    public void update() {
        sampleServiceTime();
    }

    /**
     * Copy the service time statistics from the servlet component
     */
    protected void sampleServiceTime() {
        // The time is read before copying, so the sample time marks the start of the sample. The
        // values are the component's running totals and replace the old ones rather than add to
        // them.
        long now = System.currentTimeMillis();
        serviceTime.setMinTime(servletComponent.getMinInvocationTime());
        serviceTime.setMaxTime(servletComponent.getMaxInvocationTime());
        serviceTime.setTotalTime(servletComponent.getTotalInvocationTime());
        serviceTime.setCount(servletComponent.getTotalInvocations());
        ((StatisticImpl) serviceTime).setLastSampleTime(now);
    }
}
