package com.dalridex;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Runs against PostgreSQL with pgvector and the OpenAI API stand-in, both started by .ci/services.
 */
@SpringBootTest
@AutoConfigureMockMvc
class ApiTest {

    @Autowired
    private MockMvc mockMvc;

    @Test
    void topicsNeedCredentials() throws Exception {
        mockMvc.perform(get("/api/v1/topics").with(httpBasic("neurosurgeon", "test-password")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].id").value("glioblastoma"))
                .andExpect(jsonPath("$[0].name").value("Glioblastoma"));
        mockMvc.perform(get("/api/v1/topics")).andExpect(status().isUnauthorized());
        mockMvc.perform(get("/api/v1/topics").with(httpBasic("neurosurgeon", "wrong")))
                .andExpect(status().isUnauthorized());
    }
}
