/*
 * Checks that an export runs through an ExportResourceFactory bean defined by the application. The
 * bean is a Mockito spy over the in-memory ExportBufferResourceFactory; the export must still end
 * OK, and create must have been called exactly once.
 */
package org.zj2.lite.sdk.asynctask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.test.annotation.DirtiesContext;
import org.zj2.lite.example.ExportExampleApplication.LinesExportHandler;
import org.zj2.lite.sdk.asynctask.handler.fileexport.ExportBufferResourceFactory;
import org.zj2.lite.sdk.asynctask.handler.fileexport.ExportResourceFactory;
import org.zj2.lite.service.constant.HandleStatusEnum;

/**
 * Adds the factory config to the shared TestApp; DirtiesContext closes this context after the
 * class.
 */
@SpringBootTest(classes = {AsyncTaskSdkTest.TestApp.class, AsyncExportBufferTest.BufferFactoryConfig.class})
@DirtiesContext
class AsyncExportBufferTest {
    @Test
    void inMemoryFactoryBeanServesExport(@Autowired LinesExportHandler handler, @Autowired ExportResourceFactory factory) throws Exception {
        assertEquals(HandleStatusEnum.OK, AsyncTaskSdkTest.await(handler.addExportTask(List.of("m"))).getStatus());
        Mockito.verify(factory).create();
    }

    static class BufferFactoryConfig {
        @Bean
        ExportResourceFactory exportResourceFactory() {
            // A spy keeps the real factory's behaviour while recording its calls, which lets
            // verify check them.
            return Mockito.spy(ExportBufferResourceFactory.INSTANCE);
        }
    }
}
